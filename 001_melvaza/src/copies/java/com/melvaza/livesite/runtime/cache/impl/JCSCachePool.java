package com.melvaza.livesite.runtime.cache.impl;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.CacheException;
import com.melvaza.livesite.runtime.cache.Key;

import java.util.Properties;

import org.apache.jcs.JCS;

/**
 * A Cache instance that delegates to a pool of JCSCaches
 */
public class JCSCachePool implements Cache
{

  /**
   * Each key is served by one region, chosen by getPoolIndex; clear, destroy and remove reach all
   * regions.
   */
  private JCSCache[] mCaches;

  /**
   * Creates a new <code>JCSCachePool</code> instance.
   * @param regionName cache region name
   * @param properties cache config properties
   * @param poolSize pool size
   */
  public JCSCachePool(String regionName, Properties properties, int poolSize)
  {
    try {
      // A poolSize of 0 fails at mCaches[0] and surfaces as the RuntimeException below.
      mCaches = new JCSCache[poolSize];

      // Create the instance for the named (base) cache first.
      // This is needed to create the other instances correctly
      final JCS baseCache = JCS.getInstance(regionName);
      // The base region must exist first, because its attributes are the template for the other
      // regions.
      mCaches[0] = new JCSCache(baseCache);

      // here create the JCSCache instances set on the chained configurations
      for (int i=1; i<poolSize; i++) {
        // Region names are the base name plus the index, e.g. "pages", "pages1", "pages2" for
        // poolSize 3.
        final String newRegionName = regionName + i;
        JCS.defineRegion(newRegionName, baseCache.getCacheAttributes(), baseCache.getDefaultElementAttributes());
        mCaches[i] = new JCSCache(newRegionName, properties);
      }

    } catch (Exception e) {
      throw new RuntimeException("Cache pool " + regionName + " initialization failed: ", e);
    }


  }

  /** {@inheritDoc} */
  public void clear()
  {
    // clear all pooled caches
    for (int i=0; i<mCaches.length; i++) {
      mCaches[i].clear();
    }
  }

  /** {@inheritDoc} */
  public void destroy()
  {
    for (int i=0; i<mCaches.length; i++) {
      mCaches[i].destroy();
    }
  }

  /** {@inheritDoc} */
  public Object get(Key key)
  {
    // getPoolIndex must return a value from 0 to length-1, and the same value for the same key, or
    // get misses entries that put stored.
    JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
    return cache.get(key);
  }

  /** {@inheritDoc} */
  public void put(Key key, Object value)
  {
    JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
    cache.put(key, value);
  }

  /** {@inheritDoc} */
  public void put(Key key, Object value, long pttl)
  {
    JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
    cache.put(key, value, pttl);
  }

  /** {@inheritDoc} */
  public void remove(Key key) throws CacheException
  {
    // remove the element from all pooled caches
    for (int i=0; i<mCaches.length; i++) {
      // Sent to every region, so the entry goes whichever region it was put in.
      mCaches[i].remove(key);
    }
  }


}
