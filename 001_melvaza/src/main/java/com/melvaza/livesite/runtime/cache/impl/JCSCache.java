/*
 * Wraps one JCS region as a Cache, storing each entry under the string form of its key, so two
 * keys with the same toString reach the same entry whatever their equals says. A writer-preferring
 * read/write lock lets gets run together while puts, removes, clear and destroy run alone. A put
 * can give the entry its own lifetime. The protected constructor adopts an existing JCS instance,
 * as JCSCachePool does for its base region.
 */
package com.melvaza.livesite.runtime.cache.impl;

import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.Key;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;
import org.apache.jcs.admin.JCSAdminBean;
import org.apache.jcs.engine.behavior.IElementAttributes;

/**
 * Cache implementation backed by a single JCS region, guarded by a read/write lock.
 */
public class JCSCache implements Cache
{
  private final Log                                  mLogger = LogFactory.getLog(getClass());

  protected JCS                                      mCache  = null;

  protected ReentrantWriterPreferenceReadWriteLock   mLock   = new ReentrantWriterPreferenceReadWriteLock();

  /**
   * Creates a new <code>JCSCache</code> instance.
   * 
   * @param regionName
   * @param pProperties
   */
  public JCSCache(String regionName, Properties pProperties)
  {
      try
      {
          // A failure to obtain the region is logged with the properties and rethrown unchecked,
          // so a constructed cache always holds a region.
          this.mCache = JCS.getInstance(regionName);
      }
      catch (CacheException e)
      {
          mLogger.error("constructor: could not create JCS mCache: " + pProperties,
                              e);
          throw new RuntimeException(e);
          
      }
    
  }

  protected JCSCache(JCS cache)
  {
      mCache = cache;
  }
  
  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable
  {
    if(mCache != null){
        destroy();
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public Object get(Key pKey)
  {
    try
    {
      this.mLock.readLock().acquire();
      String key = pKey.toString();
      if (mLogger.isDebugEnabled()) mLogger.debug(this.mCache.getCacheAttributes().getCacheName() + ": get key: [" + key + "]"  );
  
      return this.mCache.get(key);
    }
    catch (Exception e)
    {
        // Lookup failures are logged and reported as a miss, so callers cannot tell an error from
        // an absent entry.
        this.mLogger.error("Failed to get object from cache: " + pKey, e);
      return null;
    }
    finally 
    {
      this.mLock.readLock().release();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void put(Key pKey, Object pValue)
  {
    put(pKey, pValue, -1);
  }

  /** {@inheritDoc} */
  @Override
  public void put(Key pKey, Object pValue, long pTTL)
  {
    try
    {
      this.mLock.writeLock().acquire();
      // A lifetime of 0 stores nothing and only logs a warning; -1, used by the two-argument put,
      // keeps the region's default element attributes; any other value becomes the entry's maximum
      // life in seconds and makes it non-eternal.
      if (pTTL == 0)
      {
        mLogger.warn("putting uncached object in cache " + pKey);
      }
      else
      {
        String k = pKey.toString();
        Object val = pValue;
        IElementAttributes attribs = this.mCache.getDefaultElementAttributes();
        
        if (pTTL != -1)
        {
          if (mLogger.isDebugEnabled()) mLogger.debug(this.mCache.getCacheAttributes().getCacheName() + ": put key: " + "[" + pTTL + "]"+ "[" + k.toString() + "]");
  
          // set the ttl for this element
          attribs.setMaxLifeSeconds(pTTL);
  
          // we must change this since defaults are eternal
          attribs.setIsEternal(false);
        }
        else
        {
          if (mLogger.isDebugEnabled()) mLogger.debug(this.mCache.getCacheAttributes().getCacheName() + ": put key: ["  + k.toString() + "]");
        }
    
        this.mCache.put(k, val,attribs);
      }
    }
    catch (Exception e)
    {
      // put declares no checked exception, so failures surface as the application's unchecked
      // CacheException.
      throw new com.melvaza.livesite.runtime.cache.CacheException("could not add to JCS region", e);
    }
    finally 
    {
      this.mLock.writeLock().release();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void remove(Key pKey) throws com.melvaza.livesite.runtime.cache.CacheException
  {
    remove(pKey.toString());
  }

  protected void remove(String key) throws com.melvaza.livesite.runtime.cache.CacheException
  {
    try
    {
      this.mLock.writeLock().acquire();
      if (mLogger.isDebugEnabled()) mLogger.debug(this.mCache.getCacheAttributes().getCacheName() + ": removing key: " + "[" + key + "]");
      this.mCache.remove(key);
      // Also removing the key plus a colon drops the entry stored under the matching BaseClearKey
      // form, since BaseClearKey.toString appends that colon; a key for "a" and "b" removes both
      // "a:b" and "a:b:".
      this.mCache.remove(key + ":");
    }
    catch (Exception e)
    {
      throw new com.melvaza.livesite.runtime.cache.CacheException("could not remove key " + key, e);
    }
    finally
    {
      this.mLock.writeLock().release();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void clear()
  {
    try
    {
      this.mLock.writeLock().acquire();
      this.mCache.clear();
    }
    catch (Exception e)
    {
        mLogger.error("could not clear", e);
        throw new com.melvaza.livesite.runtime.cache.CacheException(e);
    }
    finally
    {
      this.mLock.writeLock().release();
    }
  }

  /** {@inheritDoc} */
  @Override
  public void destroy()
  {
    // NOTE: This method MUST ignore exceptions
    try
    {
      this.mLock.writeLock().acquire();
      // Disposal errors are swallowed, as the note above requires, so callers such as finalize and
      // JCSCachePool.destroy never see an exception from it.
      this.mCache.dispose();
    }
    catch (Exception e)
    {
    }
    finally
    {
      this.mLock.writeLock().release();
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString()
  {
    StringBuilder buff = new StringBuilder();

    try
    {
      JCSAdminBean adminBean = new JCSAdminBean();

      buff.append("Cache: " + this.mCache.getCacheAttributes().getCacheName() + "\n\n");
      // If building the element dump fails, the stack trace text is appended instead, so toString
      // still returns a string.
      buff.append(adminBean.buildElementInfo(this.mCache.getCacheAttributes().getCacheName()));
    }
    catch (Exception e)
    {
      StringWriter out = new StringWriter(512);
      e.printStackTrace(new PrintWriter(out));
      buff.append(out.toString());
    }

    return buff.toString();
  }
}
