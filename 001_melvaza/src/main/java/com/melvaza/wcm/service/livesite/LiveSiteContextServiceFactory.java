package com.melvaza.wcm.service.livesite;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.impl.command.CommandServlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Factory for getting the LiveSite context-API service.
 *
 *
 */
public final class LiveSiteContextServiceFactory  {
	private static final Log LOGGER = LogFactory.getLog(LiveSiteContextServiceFactory.class);
    /**
     * Value of the default implementation class.
     */
    public static final String DEFAULT_IMPL_CLASS_NAME =
        "com.melvaza.livesite.iw.servlet.LiveSiteContext";
    
   
    /**
     * The implentation class.
     *
     * Null to use the default.
     */
    private static Class implClass;
    
    /**
     * Hidden constructor.
     */
    private LiveSiteContextServiceFactory() {}
    
    /**
     * Get the service instance/runtime from the command servlet.
     * 
     * @param request HTTP servlet request.
     * @param response HTTP servlet response.
     * 
     * @return Context service.
     */
    public static LiveSiteContextService getInstance(HttpServletRequest request,
                                                     HttpServletResponse response) {
        ContextSet contextSet =
            CommandServlet.getOrCreateContextSet(request, response,
                                                 request.getSession(true) // note: must create
                                                     .getServletContext());
        return getInstance(contextSet);
    }
    
    /**
     * Get the service instance from the context set.
     * 
     * @param contextSet Context set. 
     * 
     * @return Context service.
     */
    public static LiveSiteContextService getInstance(ContextSet contextSet) {
        LiveSiteContextService liveSiteContext;
        Method fromContextSetMethod;
        try {
            // Looked up reflectively on every call. The class must declare a public static
            // getInstance(ContextSet) returning a LiveSiteContextService, otherwise
            // NoSuchMethodException or ClassCastException results.
            fromContextSetMethod = getImplClass().getMethod("getInstance",
                                                        new Class[] { ContextSet.class });
            liveSiteContext =
                (LiveSiteContextService) fromContextSetMethod.invoke(null, new Object[] {contextSet});
        } catch (IllegalAccessException e) {
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the implementation arrives wrapped; the original error is
            // the cause of this exception's cause.
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        }
        
        return liveSiteContext;
    }
    
    /**
     * Get the instance of the live site context from the context set.
     * @param contextSet Context set.
     * @return Context service.
     */
    private static LiveSiteContextService getInstanceFromContextSet(ContextSet contextSet) {
        LiveSiteContextService liveSiteContext;
        liveSiteContext = (LiveSiteContextService) contextSet.getContext(getImplClass());
        
        return liveSiteContext;
    }
    
    /**
     * Get the service instance for a content server SDK client.
     * @param cssdkClient Content server SDK client.
     * 
     * @return Context service.
     */
    public static LiveSiteContextService getInstance(CSClient cssdkClient) {
        LiveSiteContextService liveSiteContext;
        Method fromClientMethod;
        try {
            // Same contract as the ContextSet variant, but with a static getInstance(CSClient).
            fromClientMethod = getImplClass().getMethod("getInstance",
                                                        new Class[] { CSClient.class });
            liveSiteContext =
                (LiveSiteContextService) fromClientMethod.invoke(null, new Object[] { cssdkClient });
        } catch (IllegalAccessException e) {
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("LiveSiteContext getInstance(context) method failed", e);
        }
        
        return liveSiteContext;
    }
    
    /**
     * Get the implementation class.
     * 
     * @return Service-implementation class.
     */
    public static Class getImplClass() {
        // default implementation?
        if (implClass == null) {
            try {
                // Only reached while nothing has been set. On ClassNotFoundException the field
                // stays null, so each later call retries and throws again.
                implClass = Class.forName(DEFAULT_IMPL_CLASS_NAME);
                LOGGER.info("implemenation class set to " + DEFAULT_IMPL_CLASS_NAME);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Failure setting default implementation "
                                           + DEFAULT_IMPL_CLASS_NAME, e);
            }
        }
        return implClass;
    }
    
    /**
     * Set the implementation class.
     * 
     * @param implClass Service-implementation class.
     */
    public static void setImplClass(Class implClass) {
    	// Static, so this changes every later getInstance call in the class loader; null brings
    	// back the default on next use.
    	LiveSiteContextServiceFactory.implClass = implClass;
    }
}
