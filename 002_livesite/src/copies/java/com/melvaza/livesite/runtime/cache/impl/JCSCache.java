/*
 * Adapts one JCS cache region to the Cache interface, turning each Key into its toString form
 * before reading or writing. A writer-preferring read-write lock guards every operation: get takes
 * the read lock, so lookups may overlap, while put, remove, clear and destroy take the write lock
 * and run one at a time. Lookup failures are logged and reported as a miss, whereas write, remove
 * and clear failures surface as the livesite CacheException.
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

public class JCSCache
    implements Cache
{
    private final Log mLogger = LogFactory.getLog(getClass());
    /**
     * The JCS region handle, set once by a constructor; every method acts on this single region.
     */
    protected JCS mCache = null;
    /**
     * Shared by all methods of this instance: readers run together, writers run alone, and waiting
     * writers are served before new readers.
     */
    protected ReentrantWriterPreferenceReadWriteLock mLock =
    new ReentrantWriterPreferenceReadWriteLock();
    
    
    /**
     * Looks the region up by name; the properties only appear in the error message. A lookup
     * failure is logged and rethrown unchecked, so no JCSCache exists without a region.
     */
    public JCSCache(String regionName, Properties properties)
    {
        try
        {
            mCache = JCS.getInstance(regionName);
        }
        catch (CacheException e)
        {
            mLogger.error("constructor: could not create JCS mCache: " + properties, e);
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Wraps a region the caller already holds, with no lookup; JCSCachePool uses this for its base
     * region.
     */
    protected JCSCache(JCS cache) {
    	mCache = cache;
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Disposes the region when the wrapper is garbage collected, unless the handle was never
        // set.
        if (mCache != null)
        {
            destroy();
        }
    }


    /**
     * Any exception, including one raised while acquiring the lock, is logged and answered with
     * null, so callers see a failure the same way as a miss.
     */
    public Object get(Key pKey)
    {
        try
        {
            mLock.readLock().acquire();
            // Entries are stored by the key's string form, so two Key objects with equal toString
            // results share one entry.
            String key = pKey.toString();
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug(mCache.getCacheAttributes().getCacheName() +
                             ": get key: [" + key + "]");
            }
            return mCache.get(key);
        }
        catch (Exception e)
        {
            mLogger.error("Failed to get object from cache: "+pKey, e);
            return null;
        }
        finally
        {
            mLock.readLock().release();
        }
    }


    public void put(Key pKey, Object pValue)
    {
        // -1 means no explicit lifetime: the region's default element attributes are used
        // unchanged.
        put(pKey, pValue, -1);
    }


    public void put(Key pKey, Object pValue, long pTTL)
    {
        try
        {
            mLock.writeLock().acquire();
            // A TTL of zero stores nothing and only logs a warning; any entry already held under
            // this key stays in place.
            if (pTTL == 0)
            {
                mLogger.warn("putting uncached object in cache " + pKey);
            }
            else
            {
                String k = pKey.toString();
                Object val = pValue;
                IElementAttributes attribs = mCache.getDefaultElementAttributes();
                // Any value other than -1 is read as seconds: put(k, v, 300) sets the maximum life
                // to 300 and turns off eternal, so the entry expires 300 seconds after it is
                // stored.
                if (pTTL != -1)
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug(mCache.getCacheAttributes().getCacheName() +
                                     ": put key: [" + pTTL + "][" + k.toString() + "]");
                    }
                    attribs.setMaxLifeSeconds(pTTL);
                    attribs.setIsEternal(false);
                }
                else
                {
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug(mCache.getCacheAttributes().getCacheName() +
                                     ": put key: [" + k.toString() + "]");
                    }
                }
                mCache.put(k, val, attribs);
            }
        }
        catch (Exception e)
        {
            // Unlike get, write failures are thrown to the caller, wrapped in the livesite
            // CacheException.
            throw new com.melvaza.livesite.runtime.cache.CacheException(
            "could not add to JCS region", e);
        }
        finally
        {
            mLock.writeLock().release();
        }
    }


    public void remove(Key pKey) throws com.melvaza.livesite.runtime.cache.CacheException
    {
        remove(pKey.toString());
    }


    /**
     * String overload, so subclasses can remove by a raw key that did not come from a Key object.
     */
    protected void remove(String key) throws com.melvaza.livesite.runtime.cache.CacheException
    {
        try
        {
            mLock.writeLock().acquire();
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug(mCache.getCacheAttributes().getCacheName() +
                             ": removing key: [" + key + "]");
            }
            // Removes both the plain key and the same key with a trailing colon, so entries stored
            // under either form are dropped together.
            mCache.remove(key);
            mCache.remove(key + ":");
        }
        catch (Exception e)
        {
            throw new com.melvaza.livesite.runtime.cache.CacheException(
            "could not remove key " + key, e);
        }
        finally
        {
            mLock.writeLock().release();
        }
    }


    public void clear()
    {
        try
        {
            mLock.writeLock().acquire();
            // Holding the write lock means no get can observe the region part way through the
            // clear.
            mCache.clear();
        }
        catch (Exception e)
        {
            mLogger.error("could not clear", e);
            throw new com.melvaza.livesite.runtime.cache.CacheException(e);
        }
        finally
        {
            mLock.writeLock().release();
        }
    }


    public void destroy()
    {
        try
        {
            mLock.writeLock().acquire();
            // Any exception from disposing is ignored and the method returns normally; the finally
            // block still releases the lock.
            mCache.dispose();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            mLock.writeLock().release();
        }
    }


    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder();
        try
        {
            // The admin bean lists the region's elements by region name; on any failure the stack
            // trace text is returned instead, so toString does not throw for these errors.
            JCSAdminBean adminBean = new JCSAdminBean();
            buff.append("Cache: ").append(mCache.getCacheAttributes().getCacheName()).append("\n\n");
            buff.append(adminBean.buildElementInfo(mCache.getCacheAttributes().getCacheName()));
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
