/*
 * Decides per call whether an intercepted method may run. The call proceeds only when the
 * configured condition value equals the expected value, ignoring case. Otherwise it logs two error
 * lines and returns a placeholder that fits the method's return type. The three string properties
 * are set through the setters before the first call, are shared by every call, and are never
 * changed by invoke.
 */
package com.melvaza.livesite.aop.intercept;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Intercepts method execution and conditionally executes.<br/>
 * 
 * <br/>
 * Condition is a simple string name/value pair.<br/>
 * 
 * <br/>
 * Only if the condition value matches the specified 'ExecuteMethodCondition' property will the target method be executed.<br/>
 * 
 * <br/>
 * If the condition does not match, an appropriate "no-op" return value will be returned if the target method declares a return value.
 */
public class ConditionalMethodExecutionInterceptor implements MethodInterceptor{

    protected final Log mLogger = LogFactory.getLog( getClass() );

    private String mConditionName;
    private String mConditionValue;
    private String mExecuteMethodCondition;

    public Object invoke( MethodInvocation pMi ) throws Throwable{

        Object result = null;

        Method meth = pMi.getMethod();

        // mConditionValue must be set before the first call because equalsIgnoreCase is called on
        // it. The comparison ignores case, so "TRUE" matches "true", and a null expected value
        // never matches.
        if ( mConditionValue.equalsIgnoreCase( mExecuteMethodCondition ) ){

            result = pMi.proceed();

        }
        else{

            if ( mLogger.isErrorEnabled() ){

                mLogger.error( "invoke: intercepted method execution on object: " + pMi.getThis().getClass().getName() + ", method: " +
                        meth.toString() );

                mLogger.error( "invoke: condition: '" + mConditionName + "' has value '" + mConditionValue +
                        "'. value must be '" + mExecuteMethodCondition + "' to execute this method." );

            }

            // create 'empty' return value

            Class returnType = meth.getReturnType();

            // Any return type assignable to Collection gets an empty LinkedList, and any type
            // assignable to Map gets an empty HashMap.
            if ( Collection.class.isAssignableFrom( returnType ) ){
                result = new LinkedList();
            }
            else if ( Map.class.isAssignableFrom( returnType ) ){
                result = new HashMap();
            }
            else if ( returnType.isPrimitive() && returnType != void.class ){
                // A one-element array of a primitive type is filled with that type's default.
                // Array.get then returns the boxed zero value: int gives Integer 0 and boolean
                // gives Boolean.FALSE. void is excluded because Array.newInstance cannot build a
                // void array.
                result = Array.get( Array.newInstance( returnType, 1 ), 0 );
            }
            else{
                // void methods, arrays and every other object type get null.
                result = null;
            }

            if ( mLogger.isErrorEnabled() ){

                // getReturnType does not return null, so for a void method the type name printed
                // is "void" from getName.
                mLogger.error( "invoke: skipping method execution.  return type: " + ( ( returnType == null ) ? "void" : returnType.getName() ) +
                        ", return value: " + result );

            }

        }

        return result;
    }

    public String getConditionName(){
        return mConditionName;
    }

    public void setConditionName( String pConditionName ){
        mConditionName = pConditionName;
    }

    public String getConditionValue(){
        return mConditionValue;
    }

    public void setConditionValue( String pConditionValue ){
        mConditionValue = pConditionValue;
    }

    public String getExecuteMethodCondition(){
        return mExecuteMethodCondition;
    }

    public void setExecuteMethodCondition( String pExecuteMethodCondition ){
        mExecuteMethodCondition = pExecuteMethodCondition;
    }

}
