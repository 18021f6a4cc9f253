/*
 * Wraps a method on a locally scoped object so it can run as an external token; the method takes
 * one ExternalTokenContext and returns nothing. The constructor fixes the scope to "local" and
 * rejects a missing method or object. execute then calls the target with the context, timing the
 * call when info logging is on.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.common.util.EventTimer;

import java.io.Serializable;

/**
 * A POJO method call that executes a method assuming that the arguments to the
 * method is an <code>ExternalTokenContext</code> object and has
 * a void return value.
 * 
 * {@link ExternalTokenContext}
 */
public class ExternalTokenCall extends PojoMethodCall implements Serializable
{
    private static final long           serialVersionUID = 1L;

    public static final Class[] TOKEN_CALL_PARAMETER_TYPES =
    {
        ExternalTokenContext.class
    };
    public static final Class TOKEN_CALL_RETURN_TYPE = void.class; 

    public ExternalTokenCall( String object, String method )
    {
        super(object, method, "local");
        // Method is checked before object, so when both are empty the error names the missing
        // Method.
        if ( null == method || 0 == method.length()) throw new RuntimeException("Generator without Method");
        if ( null == object || 0 == object.length()) throw new RuntimeException("Generator without Object");
    }

    //--------------------------------------------------------------------------
    public void execute(ExternalTokenContext context)
    throws Exception
    {
        EventTimer events = null;
        if ( mLogger.isInfoEnabled() )
        {
            events = new EventTimer("execute: " + toString());
            events.set("Execute POJO external token method");
        }
        // execute catches nothing and declares throws Exception, so failures from the invocation
        // reach the caller unchanged.
        executeMethod(getLocallyScopedObject(), new Object[]{ context });
        if ( mLogger.isInfoEnabled() )
        {
            events.reset();
            mLogger.info(events);
        }
    }
    //--------------------------------------------------------------------------
    public Class[] getParameterTypes()
    {
        return TOKEN_CALL_PARAMETER_TYPES;
    }
    //--------------------------------------------------------------------------
    public Class getReturnType()
    {
        return TOKEN_CALL_RETURN_TYPE;
    }
}
