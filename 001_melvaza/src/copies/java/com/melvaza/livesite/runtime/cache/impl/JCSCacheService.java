/*
 * Starts and stops the JCS cache manager and hands out named caches and cache pools, reusing one
 * instance per name. init, called directly or through start, needs setCacheConfiguration to have
 * supplied properties with the disk cache path; it creates that directory if missing, configures
 * the shared CompositeCacheManager and registers a shutdown hook. The initialized, running and
 * ignore-locale flags are static and shared by all instances, while the map of created caches
 * belongs to each instance. stop shuts the manager down, empties the map and clears both flags,
 * after which createCache and createCachePool throw until init runs again.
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

/**
 * JCSCacheService creates Caches
 */
public class JCSCacheService implements CacheService
{
  private final Log   mLogger              = LogFactory.getLog(getClass());

  protected Map<String, Cache>   mCacheMap                 = null;

  protected static boolean      mInitialized              = false;

  protected static boolean      mRunning                  = false;

  private Properties            mCacheConfiguration;
  
  /**
   * Read through isIgnoreLocale by LivesiteKey's equals, hashCode and toString, so its value
   * decides whether keys differing only in locale are the same entry.
   */
  protected static boolean      mIgnoreLocale             = false;
  
  protected static final String CACHE_COMPRESSION_PROPERTY = "melvaza.cachemanager.compression";

  /**
   * Creates a new <code>JCSCacheService</code> instance.
   */
  public JCSCacheService()
  {
    this.mCacheMap = new HashMap<String, Cache>();
  }

  /**
   * @return the mignoreLocale
   */
  public static boolean isIgnoreLocale()
  {
    return mIgnoreLocale;
  }

  /**
   * @param b
   *          the mignoreLocale to set
   */
  public void setIgnoreLocale(boolean b)
  {
    mIgnoreLocale = b;
  }

  /** {@inheritDoc} */
  public Cache createCache(String regionName, Properties pProperties)
  {
    // Throws when init has not run; otherwise the first call for a region name creates and records
    // the cache, and later calls return that same instance, ignoring the properties passed then.
    if (mInitialized)
    {
      JCSCache cache = (JCSCache) this.mCacheMap.get(regionName);

      if (cache == null)
      {
        cache = new JCSCache(regionName, pProperties);
        this.mCacheMap.put(regionName, cache);

        if (mLogger.isDebugEnabled())
          mLogger.debug("Created cache for key=" + regionName);

        return cache;
      }
      else
      {
        if (mLogger.isDebugEnabled())
          mLogger.debug("Using cache for key=" + regionName);

        return cache;
      }
    }
    else
    {
      throw new RuntimeException("Cache service was not initialized");
    }
  }
  
  /** {@inheritDoc} */
  public Cache createCachePool(String cacheRegionName, Properties properties, int count)
  {
    if (!mInitialized) {
      throw new RuntimeException("Cache service was not initialized");
    }

    // The "_pool" suffix keeps a pool and a single cache made for the same region name in separate
    // map entries.
    final String key = cacheRegionName + "_pool";
    JCSCachePool cachePool = (JCSCachePool) this.mCacheMap.get(key);
    if (null == cachePool) {
      cachePool = new JCSCachePool(cacheRegionName, properties, count);
      this.mCacheMap.put(key, cachePool);
      if (mLogger.isDebugEnabled())
        mLogger.debug("Created cache pool for key=" + key);
      
      return cachePool;
    } else {
      if (mLogger.isDebugEnabled())
        mLogger.debug("Using cache pool for key=" + key);
      return cachePool;

    }
  }

  /** {@inheritDoc} */
  public void start(Properties pProperties)
  {
    if (!mInitialized)
    {
      // load up the cache configuration
      init();
    }
  }
  
  public void init()
  {
    if (!mInitialized)
    {
      if(mLogger.isInfoEnabled()) mLogger.info("init: initializing CacheService impl: " + this.getClass().getName());

      Properties props = getCacheConfiguration();
      
      // make sure the disk root is valid
      File cacheRoot = new File(props.getProperty("jcs.auxiliary.DC.attributes.DiskPath"));

      // The directory is created with any missing parents; if that fails init throws before
      // anything is marked initialized.
      if (!cacheRoot.exists())
      {
        if(mLogger.isDebugEnabled()) mLogger.debug("init: cache root does not exist: " + cacheRoot.getAbsolutePath());

        if (cacheRoot.mkdirs())
        {
          if(mLogger.isDebugEnabled()) mLogger.debug("init: successfully created cache root: " + cacheRoot.getAbsolutePath());
        }
        else
        {
          throw new RuntimeException("Failed to create cache root: " + cacheRoot.getAbsolutePath());
        }
      }

      CompositeCacheManager cacheManager = CompositeCacheManager.getUnconfiguredInstance();
      cacheManager.configure(props);
      
      mInitialized = true;
      mRunning     = true;

      // Each successful init registers another hook; at JVM exit the hook calls shutdown, which
      // stops the service only while it is still running.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook());

      if(mLogger.isInfoEnabled()) mLogger.info("init: successfully initialized CacheService.");
    }
    else { mLogger.warn("init: cache has already been initialized."); }
  }

  public synchronized void stop()
  {
    if (mInitialized)
    {
      CompositeCacheManager.getInstance().shutDown();
      this.mCacheMap.clear();
      
      // Both static flags drop together, so a later start or init reconfigures the manager from
      // the start.
      mRunning = mInitialized = false;
      if(mLogger.isDebugEnabled()) mLogger.debug("stop: successfully stopped CacheService.");
    }
  }

  /**
   * @return the mCacheConfiguration
   */
  public Properties getCacheConfiguration()
  {
    return mCacheConfiguration;
  }

  /**
   * @param pCacheConfiguration
   *          the mCacheConfiguration to set
   */
  public void setCacheConfiguration(Properties pCacheConfiguration)
  {
    mCacheConfiguration = pCacheConfiguration;
  }

  protected synchronized void shutdown()
  {
    if(mRunning) stop();
  }
  
  class ShutdownHook extends Thread
  {
    public void run()
    {
      if(mLogger.isDebugEnabled()) mLogger.debug("run: vm shutdown detected, stopping cache.");
      shutdown();
    }
  }
}
