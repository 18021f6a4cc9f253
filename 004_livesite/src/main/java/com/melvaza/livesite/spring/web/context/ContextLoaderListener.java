package com.melvaza.livesite.spring.web.context;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;

/**
 * Bootstrapping listener that starts up Spring's web application context.
 * Uses an {@link ContextLoader} under the hood.
 *
 * @see org.springframework.web.context.ContextLoader for configuration options.
 */
public class ContextLoaderListener extends org.springframework.web.context.ContextLoaderListener {

    protected final Log mLogger = LogFactory.getLog(getClass());
    protected ClassLoader mClassLoader = null;

    public ContextLoaderListener() {
    }

    public ContextLoaderListener(ClassLoader classLoader) {
        mClassLoader = classLoader;
    }

    /**
     * Spring 4 no longer asks for a context loader: the root context is created here, through it.
     */
    protected WebApplicationContext createWebApplicationContext(ServletContext servletContext) {
        return ((ContextLoader) createContextLoader()).createWebApplicationContext(servletContext, loadParentContext(servletContext));
    }

    /**
     * Creates the context loader that configures the application context
     * to support the use of resources from toolkits.
     */
    protected org.springframework.web.context.ContextLoader createContextLoader() {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("createContextLoader: returning context loader instance: " + ContextLoader.class.getName());
        }
        // When a class loader was supplied, it is handed on to the context loader.
        if (mClassLoader != null) {
            return new ContextLoader(mClassLoader);
        }
        return new ContextLoader();
    }

    /**
     * Initializes toolkit related resources.
     */
    public void contextInitialized(ServletContextEvent event) {
        // Every Throwable, Errors included, is caught and logged, so a failed context startup does
        // not reach the container and the webapp keeps deploying.
        try {
            mLogger.info("contextInitialized: starting " + event.getServletContext().getServletContextName());
            super.contextInitialized(event);
            mLogger.info("contextInitialized: finished startup of " + event.getServletContext().getServletContextName());
        } catch (Throwable t) {
            // This is written to stderr as well as the log, so the failure is visible even when
            // logging is not configured.
            System.err.println("contextInitialized: error initializing spring application context!");
            t.printStackTrace(System.err);
            mLogger.error("contextInitialized: error initializing spring application context! " + event.getServletContext().getServletContextName(), t);
        }
    }

    /**
     * Unloads the context.
     */
    public void contextDestroyed(ServletContextEvent event) {
        // Shutdown failures are swallowed the same way, so container undeploy continues.
        try {
            super.contextDestroyed(event);
        } catch (Throwable t) {
            System.err.println("contextDestroyed: error destroying spring application context!");
            t.printStackTrace(System.err);
            if (mLogger.isErrorEnabled()) {
                mLogger.error("contextDestroyed: error destroying spring application context!", t);
            }
        }
    }

}
