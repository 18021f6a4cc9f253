package com.melvaza.livesite.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MethodDispatcher base servlet class.
 * Determines which method to execute based
 * on HTTP request parameters. Each MethodDispatcher
 * servlet should extend this class and implement one
 * public service method for each possible value
 * of the method parameter. MethodDispatcher servlets
 * should not implement the <code>service</code> method
 * directly. The value of the method parameter must uniquely
 * identify one service method in the sub-class.
 */
public abstract class DispatchServlet extends HttpServlet {

        private static final long serialVersionUID = 1L;

        /*
         * Servlet log.
         */
        protected final Log mLogger = LogFactory.getLog(getClass());

        /**
         * This is the name of the context init parameter whose value names the request parameter
         * carrying the dispatch method.
         */
        public static final String METHOD_PARAMETER = "parameter";

        /** default method parameter to use */
        public static final String DEFAULT_METHOD_PARAMETER = "method";

        /** dispatch methods parameter types */
        private static final Class[] DISPATCH_METHOD_PARAMETER_CLASSES = new Class[]{HttpServletRequest.class, HttpServletResponse.class};

        private String mMethodParameter;

        /**
         * Will read the name of the method parameter from the servlet context init parameter.
         */
        public void init() throws ServletException {
                // A blank or missing init value falls back to "method", so requests look like
                // ?method=save.
                String methodParameter = getServletContext().getInitParameter(METHOD_PARAMETER);
                if (methodParameter != null && !"".equals(methodParameter.trim())) {
                        setMethodParameter(methodParameter);
                } else {
                        setMethodParameter(DEFAULT_METHOD_PARAMETER);
                }

                if (mLogger.isDebugEnabled()) {
                        // This logs the raw init value, so it shows null when the default was
                        // chosen.
                        mLogger.debug("init: method parameter: " + methodParameter);
                }
        }

        /**
         * Delegates to doPost method.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
                // GET and POST are dispatched the same way.
                doPost(request, response);
        }

        /**
         * Executes the method determined by the value of method parameter
         * in the HTTP request. Note: only executes one dispatch method per
         * request so we can return an object for the http response.
         */
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

                // determine method java.lang.reflect.Method to execute
                String method = request.getParameter(getMethodParameter());
                // A missing or blank method name goes to unspecified, which throws unless a
                // subclass overrides it.
                if (method != null && !"".equals(method.trim())) {
                        final Method meth = getMethod(method);

                        // execute the method
                        try {
                                if (mLogger.isDebugEnabled()) {
                                        mLogger.debug("execute: dispatching to method: " + meth.getName());
                                }
                                // The return value goes through processMethodResult before the
                                // writer is flushed. Only one dispatch method runs per request.
                                processMethodResult(meth.invoke(this, new Object[]{request, response}), request, response);
                                response.getWriter().flush();
                        } catch (IllegalAccessException iae) {
                                throw new ServletException("No access to invoke method: " + meth.getName(), iae);
                        } catch (InvocationTargetException ite) {
                                // An exception thrown inside the dispatch method arrives wrapped.
                                // Its own message is copied into the ServletException.
                                throw new ServletException("Could not invoke method: " + meth.getName() + ", reason: " + ite.getTargetException().getMessage(), ite);
                        }
                } else {
                    // throw exception on empty calls
                    unspecified(method , request, response);
                }
        }
        
        /**
         * Subclasses may override this to supply a default action for requests without a method
         * name.
         */
        public void unspecified(String pMethod, HttpServletRequest request, HttpServletResponse response) throws ServletException {
                throw new ServletException("Missing or invalid value for method parameter: " + getMethodParameter());
        }

        /*
         * Load a java.lang.reflect.Method by name using Reflection and check
         * the returned Method for the correct method parameters and the correct
         * method return type.
         */
        protected Method getMethod(String pMethod) throws ServletException {
                Method method = null;
                if (pMethod != null && !"".equals(pMethod.trim())) {
                        // Only the first letter is lowercased. Example: "SaveItem" becomes
                        // "saveItem" and "x" stays "x". Class.getMethod finds public methods only,
                        // including inherited ones, taking exactly the parameter classes below.
                        String tmp = pMethod.substring(0,1).toLowerCase();
                        if (pMethod.length() > 1) {
                                tmp = tmp.concat(pMethod.substring(1));
                        }
                        final String methodName = tmp;
                        try {
                                method = this.getClass().getMethod(methodName, getMethodParameterClasses());

                                // check that method return type is what is required by DispatchServlet sub-class
                                Class returnType = method.getReturnType();
                                Class requiredType = getMethodReturnType();
                                // The return type must match exactly; a subtype of the required
                                // type is rejected.
                                if ((requiredType == null && returnType != void.class)
                                        || (requiredType != null && !requiredType.equals(returnType))) {
                                        throw new ServletException("Invalid method return type: " + (returnType == null ? "void" : returnType.getName())
                                                + ", for method: " + method.getName()
                                                + ". Required return type is: " + (requiredType == null ? "void" : requiredType.getName())
                                        );
                                }

                                return method;
                        } catch (NoSuchMethodException nsme) {
                                throw new ServletException("getMethod: could not find method in class: " + methodName + ", class: " + this.getClass().getName(), nsme);
                        }
                } else {
                        throw new ServletException("Missing or invalid value for method: " + pMethod);
                }
        }

        /**
         * Dispatch methods take (HttpServletRequest, HttpServletResponse) unless a subclass
         * overrides this.
         */
        protected Class[] getMethodParameterClasses() {
                return DISPATCH_METHOD_PARAMETER_CLASSES;
        }

        /**
         * Subclasses override this to fix the return type every dispatch method must declare.
         */
        protected Class getMethodReturnType() {
                return null;
        }
        
        /**
         * This is a hook for writing the dispatch result to the response. The base implementation
         * ignores it.
         */
        protected void processMethodResult(Object result, HttpServletRequest request, HttpServletResponse response) throws IOException {
                // do nothing
        }

        /*
         * Set the methodParameter.
         */
        public DispatchServlet setMethodParameter(String methodParameter) {
                mMethodParameter = methodParameter;
                return this;
        }

        /*
         * Get the methodParameter.
         */
        public String getMethodParameter() {
                return mMethodParameter;
        }
}
