package com.melvaza.wcm.service.livesite.page;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * A factory for creating PageVariantService objects. This factory has one static method, that returns a service
 * instance. However, you may also change the implementation class of the service instance to be returned. This is
 * especially useful for unit tests that do not need to connect to an actual Content Server.
 *
 */
@Service
public final class PageVariantServiceFactory {

    private static final Log LOGGER = LogFactory.getLog(PageVariantServiceFactory.class);

    /** The default implementation class. */
    public static final String DEFAULT_IMPL_CLASS_NAME = "com.melvaza.wcm.service.livesite.page.PageVariantServiceImpl";

    /** The implementation class used to create implementations. */
    private static Class implClass;

    /**
     * Cached service; null means the next instance() call builds a fresh one from the
     * implementation class.
     */
    private static PageVariantService pageVariantService;

    /**
     * Cannot construct this class.
     */
    private PageVariantServiceFactory() {
    }

    /**
     * Injects a ready instance that bypasses the implementation class; instance() returns it until
     * setImplClass clears it.
     */
    public static void setPageVariantService(PageVariantService pageVariantService) {
        PageVariantServiceFactory.pageVariantService = pageVariantService;
    }

    /**
     * Creates PageVariantService instance.
     *
     * @return the service instance, created from the implementation class on first use
     */
    public static PageVariantService instance() {
        // Built once and then reused until setImplClass or setPageVariantService replaces or
        // clears it.
        if (pageVariantService == null) {
            try {
               // Needs a public no-argument constructor; every reflection failure is rethrown
               // unchecked.
               pageVariantService = (PageVariantService) getImplClass().getConstructor().newInstance();
            } catch (InstantiationException e) {
                 throw new RuntimeException("PageVariantServiceFactory getInstance() method failed",
                                            e
                 );
            } catch (IllegalAccessException e) {
                 throw new RuntimeException("PageVariantServiceFactory getInstance() method failed",
                                            e
                 );
            } catch (InvocationTargetException e) {
                 throw new RuntimeException("PageVariantServiceFactory getInstance() method failed",
                                            e
                 );
            } catch (NoSuchMethodException e) {
                 throw new RuntimeException("PageVariantServiceFactory getInstance() method failed",
                                            e
                 );
            }
        }
        return pageVariantService;
    }

    /**
     * Returns the implementation class used to create the service.
     *
     * @return the impl.
     */
    @SuppressWarnings("unchecked")
    public static Class getImplClass() {
        // Falls back to DEFAULT_IMPL_CLASS_NAME only if no class was set; a missing class fails at
        // first use.
        if (implClass == null) {
            try {
                implClass = Class.forName(DEFAULT_IMPL_CLASS_NAME);
                 LOGGER.info("implemenation class set to "+DEFAULT_IMPL_CLASS_NAME);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Failure setting default implementation "+DEFAULT_IMPL_CLASS_NAME,e);
            }
        }
        return implClass;
    }

    /**
     * Sets the implementation class used to create the PageVariantService instance.
     *
     * @param specificClass the implementation to use
     */
    public static void setImplClass(Class specificClass) {
        implClass = specificClass;
        // Clears the cached instance; otherwise instance() would keep returning the old
        // implementation.
        pageVariantService = null;
        LOGGER.info("Implementation class changed to "+ specificClass);
    }
}
