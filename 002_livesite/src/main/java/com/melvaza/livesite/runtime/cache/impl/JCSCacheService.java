/*
 * Creates and hands out named caches and cache pools backed by JCS once JCS has been configured.
 * init reads the cache configuration, creates the disk cache directory if needed, configures the
 * JCS cache manager and registers a shutdown hook; createCache and createCachePool throw before
 * that. Caches are kept in a map by region name and pools under the name with "_pool" appended, so
 * repeated requests return the same instance. The initialized and running flags are static, shared
 * by every instance, while each instance has its own cache map.
 */
package com.melvaza.livesite.runtime.cache.impl;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.CacheService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.engine.control.CompositeCacheManager;

public class JCSCacheService
    implements CacheService
{

    private final Log mLogger = LogFactory.getLog(getClass());
    protected Map<String, Cache> mCacheMap = null;
    /**
     * Once any instance has initialized, every instance sees this as true, and init on another
     * instance only logs a warning.
     */
    protected static boolean mInitialized = false;
    protected static boolean mRunning = false;
    private Properties mCacheConfiguration;
    protected static boolean mIgnoreLocale = false;
    protected static final String CACHE_COMPRESSION_PROPERTY = "melvaza.cachemanager.compression";


    public JCSCacheService()
    {
        mCacheMap = new HashMap<String, Cache>();
    }


    public static boolean isIgnoreLocale()
    {
        return mIgnoreLocale;
    }


    public void setIgnoreLocale(boolean b)
    {
        mIgnoreLocale = b;
    }


    /**
     * A second call with the same name returns the first cache; the properties matter only when
     * the cache is first created.
     */
    public Cache createCache(String regionName, Properties pProperties)
    {
        if (mInitialized)
        {
            // The cast expects the entry under this name to be a JCSCache.
            JCSCache cache = (JCSCache) mCacheMap.get(regionName);
            if (cache == null)
            {
                cache = new JCSCache(regionName,
                    pProperties);
                mCacheMap.put(regionName, cache);
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("Created cache for key=" +
                        regionName);
                }
                return cache;
            }
            else if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Using cache for key=" +
                    regionName);
            }
            return cache;
        }
        else
        {
            throw new RuntimeException("Cache service was not initialized");
        }
    }
    
    public Cache createCachePool(String cacheRegionName, Properties properties, int count) {
    	if (!mInitialized) {
    		throw new RuntimeException("Cache service was not initialized");
    	}
    	// The suffix keeps pools and single caches in separate map entries. The count applies only
    	// on first creation; later calls with another count get the existing pool.
    	String key = cacheRegionName + "_pool";
    	JCSCachePool cachePool = (JCSCachePool) mCacheMap.get(key);
    	if (null == cachePool) {
            cachePool = new JCSCachePool(cacheRegionName, properties, count);
            mCacheMap.put(key, cachePool);
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("Created cache pool for key=" + key);
            }
            return cachePool;
    	} else if (mLogger.isDebugEnabled()) {
            mLogger.debug("Using cache pool for key=" +
                    key);    		
    	}
    	return cachePool;
    }


    /**
     * The properties argument is not read; the configuration must already be set through
     * setCacheConfiguration.
     */
    public void start(Properties pProperties)
    {
        if (!mInitialized)
        {
            init();
        }
    }


    public void init()
    {
        if (!mInitialized)
        {
            if (mLogger.isInfoEnabled())
            {
                mLogger.info(
                    "init: initializing CacheService impl: " +
                    getClass().getName());
            }
            // The configuration must be set and contain jcs.auxiliary.DC.attributes.DiskPath, the
            // directory of the disk cache.
            Properties props = getCacheConfiguration();

            File cacheRoot = new File(
                props.getProperty("jcs.auxiliary.DC.attributes.DiskPath"));

            if (!cacheRoot.exists())
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("init: cache root does not exist: " +
                        cacheRoot.getAbsolutePath());
                }
                // mkdirs also creates missing parent directories; if it fails, init throws and the
                // service stays uninitialized.
                if (cacheRoot.mkdirs())
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("init: successfully created cache root: " +
                            cacheRoot.getAbsolutePath());
                    }
                }
                else
                {
                    throw new RuntimeException(
                        "Failed to create cache root: " +
                        cacheRoot.getAbsolutePath());
                }
            }

            // The cache manager is configured with the same properties that supplied the disk
            // path.
            CompositeCacheManager cacheManager = CompositeCacheManager.
                getUnconfiguredInstance();
            cacheManager.configure(props);
            mInitialized = true;
            mRunning = true;
            // A hook is added on each successful init, including a new init after stop.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());

            if (mLogger.isInfoEnabled())
            {
                mLogger.info("init: successfully initialized CacheService.");
            }
        }
        else
        {
            mLogger.warn("init: cache has already been initialized.");
        }
    }

    /**
     * Resets both flags, so init can configure JCS again; hooks added earlier stay registered.
     */
    public synchronized void stop()
    {
        if (mInitialized)
        {
            CompositeCacheManager.getInstance().shutDown();
            mCacheMap.clear();
            mRunning = false;
            mInitialized = false;
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("stop: successfully stopped CacheService.");
            }
        }
    }


    public Properties getCacheConfiguration()
    {
        return mCacheConfiguration;
    }


    public void setCacheConfiguration(Properties pCacheConfiguration)
    {
        mCacheConfiguration = pCacheConfiguration;
    }


    /**
     * Stops only while still running, so a hook that fires after an explicit stop does nothing.
     */
    protected synchronized void shutdown()
    {
        if (mRunning)
        {
            stop();
        }
    }

    /**
     * Inner class so it can use this service's logger and shutdown method when the JVM exits.
     */
    class ShutdownHook extends Thread
    {
        public void run()
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("run: vm shutdown detected, stopping cache.");
            }
            shutdown();
        }

    }
}
