package com.melvaza.livesite.workflow.web.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements method-based dispatching to allow configurable action method
 * dispatching.
 * <p>
 * Action method dispatching is defined to be the ability for a single task 
 * implementation to use an incoming method parameter to determine which action 
 * to perform.
 * <p>
 * In order to route control using a single task implementation, a page
 * calls the task with a {@code method} parameter in the query. The value of
 * this parameter names the action method (<i>completeTask</i>, for example)
 * that is invoked on this task.
 * <p>
 * By default, this task implementation requires the following method signature:
 * <code>(WebTaskContext, HttpServletRequest, HttpServletResponse)</code>. The
 * method parameter classes may be configured using the
 * {@code setMethodParameterClasses(List<Class>)} property setter method.
 * <p>
 * By default, this task implementation reads the "<code>method</code>" 
 * parameter. This can be configured via the 
 * {@code setMethodParameter(String)} method.
 */
public abstract class AbstractDispatchWebTask extends AbstractWebTask {
    //<editor-fold defaultstate="collapsed" desc="Members">
    /** Incoming request parameter that triggers dispatching call. 
     * @value {@value }
     */
    public static final String METHOD_PARAMETER = "method";
    /**
     * Incoming request parameter that indicates whether an error has occured.
     * @value {@value }
     */
    public static final String PARAM_ERROR = "error";

    /**
     * This is a public, mutable, static list, and every instance points to it by default. Changing
     * its contents changes the method lookup for all tasks that keep the default. Its order must
     * match getMethodParameters.
     */
    public static final List<Class> DISPATCH_METHOD_PARAMETERS = new ArrayList<Class>();

    static {
        DISPATCH_METHOD_PARAMETERS.add(WebTaskContext.class);
        DISPATCH_METHOD_PARAMETERS.add(HttpServletRequest.class);
        DISPATCH_METHOD_PARAMETERS.add(HttpServletResponse.class);
    }

    /**
     * The types and order here must match the array from getMethodParameters. Changing one without
     * the other makes lookup or invocation fail.
     */
    private List<Class> mMethodParameterClasses;
    /**
     * Null means dispatched methods must return void.
     */
    private Class mMethodReturnType;
    private String mMethodParameter = METHOD_PARAMETER;
    //</editor-fold>

    public AbstractDispatchWebTask() {
        // The shared list is referenced, not copied.
        mMethodParameterClasses = DISPATCH_METHOD_PARAMETERS;
    }

    //<editor-fold defaultstate="collapsed" desc="Method: execute extension">
    /**
     * Performs action method dispatching.
     * <p>
     * This is done by reading the {@code methodParameter} parameter from
     * the given {@link HttpServletRequest}. If found, looks for a
     * method name that matches the value of the parameter. If found, invokes
     * it, passing on all requested parameters.
     * <p>
     * An example : the incoming parameter value is <i>completeTask</i>.
     * This method will look for an invocable method on this class named
     * <i>completeTask</i>. If found, this method will invoke it with the
     * requested parameters.
     *
     * @see AbstractWebTask#handleExecution(
     * com.melvaza.livesite.workflow.web.task.WebTaskContext,
     * HttpServletRequest, HttpServletResponse)
     * @param context task context
     * @param request HTTP request
     * @param response HTTP response
     */
    @Override
    protected void handleExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        // get method name
        String method = request.getParameter(getMethodParameter());

        // Null, empty and whitespace-only values all go to unspecified.
        if(method == null || "".equals(method.trim())) {
            // exact method not specified. calling default
            // any subclass that wants to change the default implementation
            // can do so by overriding the unspecified method.
            unspecified(context, request, response);
        }
        else {
            // map callback method name to actual method signature
            Method meth = getMethod(method);

            try {
                if(mLogger.isDebugEnabled()) {
                    mLogger.debug("handleExecution: dispatching to method: "
                	+ meth.getName());
                }

                // Any public method of the class, inherited ones included, can be named by the
                // request if its parameter types and return type match.
                Object result = meth.invoke(this, getMethodParameters(context, request, response));

                // For void action methods the result is null.
                processMethodResult(result, request, response);
            }
            catch(IllegalAccessException iae) {
                throw new RuntimeException("No access to invoke method: "
                    + meth.getName(), iae);
            }
            catch(InvocationTargetException ite) {
                // The message is taken from the exception thrown inside the action method, not
                // from the wrapper.
                throw new RuntimeException("Could not invoke method: "
                	+ meth.getName() + ", reason: " + ite.getTargetException()
                        .getMessage(), ite);
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method: getMethod">
    /**
     * Returns the {@link Method} instance used to match the given
     * {@code calledMethod} name.
     * <p>
     * Note : the first character of the specified method name is
     * lower-cased before the method is looked up.
     *
     * @param calledMethod incoming method name value read from
     * {@code methodParameter} value
     * @return matching action method
     * @throws RuntimeException if the method parameter string is null, empty, or
     * the requested method is not found or valid
     */
    protected Method getMethod(String calledMethod)	throws RuntimeException {
        Method method = null;

        if(calledMethod != null && !"".equals(calledMethod.trim())) {
            // lower-case our method
            String realMethodName = calledMethod.substring(0, 1).toLowerCase();

            // A one-character name stays one character.
            if(calledMethod.length() > 1)
                realMethodName = realMethodName.concat(calledMethod.substring(1));
            
            try {
                // Parameter types must match exactly and in list order. A method declared with
                // broader parameter types is not found.
                method = getClass().getMethod(realMethodName,
                    getMethodParameterClasses().toArray(new Class[0]));
                
                Class returnType = method.getReturnType();
                Class requiredType = getMethodReturnType();

                // With no required type, only void passes. Otherwise the return type must equal
                // the required class exactly, so subclasses and boxed/primitive counterparts are
                // rejected.
                if((requiredType == null && !"void".equalsIgnoreCase(returnType.getName()))
                    || (requiredType != null && !requiredType.equals(returnType))) {
                    // This exception is not caught by the NoSuchMethodException handler below and
                    // propagates as is.
                    throw new RuntimeException("Invalid method return type: "
                        + (returnType == null ? "void" : returnType.getName())
                        + ", for method: " + method.getName()
                        + ". Required return type is: " + (requiredType == null
                            ? "void" : requiredType.getName()));
                }
            }
            catch(NoSuchMethodException nsme) {
                throw new RuntimeException("getMethod: could not find method in class: "
                	+ realMethodName + ", class: " + getClass().getName(), nsme);
            }
        }
        else {
            // handleExecution already routes blank values to unspecified, so this is reached only
            // through other callers.
            throw new RuntimeException("Missing or invalid value for method: "
                + calledMethod);
        }

        return method;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Extension method: processMethodResult">
    /**
     * Processes the return value from the dispatched method.
     * <p>
     * Default implementation does nothing.
     *
     * @param result resulting method return object
     * @param request HTTP request
     * @param response HTTP response
     */
    protected void processMethodResult(Object result, HttpServletRequest request, HttpServletResponse response) {
        // nothing to do here
    }
    //</editor-fold>    
    
    //<editor-fold defaultstate="collapsed" desc="Method: unspecified">
    /**
     * Called if {@link #handleExecution(WebTaskContext, HttpServletRequest,
     * HttpServletResponse)} finds a null or empty {@code methodParameter}
     * parameter in the given {@code request}.
     * <p>
     * Default implementation throws a {@link RuntimeException}, indicating
     * that the {@code methodParameter} parameter was not supplied.
     *
     * @param context
     * @param request
     * @param response
     * @throws RuntimeException
     */
    public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    	throws RuntimeException {
        // Subclasses override this to handle requests without a method parameter. The override
        // must set whatever forward the request needs.
        throw new RuntimeException("Missing or invalid value for method parameter: "
            + getMethodParameter());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Method: getMethodParameters">
    /**
     * Returns the parameters to pass to the action method.
     *
     * @param context
     * @param request
     * @param response
     * @return list of action method parameters
     */
    protected Object[] getMethodParameters(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        // The order must match getMethodParameterClasses. A subclass that changes those classes
        // must override this too.
        Object[] params = new Object[] {context, request, response};
        return params;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: methodParameterClasses">
    public List<Class> getMethodParameterClasses() {
        return mMethodParameterClasses;
    }

    public void setMethodParameterClasses(List<Class> classes) {
        mMethodParameterClasses = classes;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: methodReturnType">
    public Class getMethodReturnType() {
        return mMethodReturnType;
    }

    public void setMethodReturnType(Class clazz) {
        mMethodReturnType = clazz;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Property: methodParameter">
    public String getMethodParameter() {
        return mMethodParameter;
    }

    /**
     * @param parameterName name of the request parameter to dispatch on;
     * defaults to {@link #METHOD_PARAMETER}
     */
    public void setMethodParameter(String parameterName) {
        mMethodParameter = parameterName;
    }
    //</editor-fold>
}
