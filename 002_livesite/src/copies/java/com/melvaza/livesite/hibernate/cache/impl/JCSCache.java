/*
 * Adapts the LiveSite JCS-backed cache to Hibernate's second-level Cache interface by delegating
 * reads, writes and removals to the inherited mCache region. read and get behave identically, as
 * do update and put, and lock and unlock do nothing. JCS failures on write or remove are wrapped
 * in the LiveSite CacheException with the key in the message. Size and count statistics are not
 * tracked; the methods return fixed values instead.
 */
package com.melvaza.livesite.hibernate.cache.impl;

import com.melvaza.livesite.runtime.cache.CacheException;

import java.util.Map;
import java.util.Properties;

import org.hibernate.cache.Cache;
import org.hibernate.cache.Timestamper;

/**
 * Second-level cache provider adaptor for the LiveSite JCS Cache.
 */
public class JCSCache extends com.melvaza.livesite.runtime.cache.impl.JCSCache implements Cache
{
	///methods
	/**
	 * Initialize the cache.
	 * 
	 * @param pRegionName the name of the region.
	 * @param pProperties the configuration properties.
	 */
    public JCSCache(String pRegionName, Properties pProperties)
    {
        // All region setup is delegated to the LiveSite base cache, using the same region name and
        // properties.
        super(pRegionName, pProperties);
    }

    /**
     * {@inheritDoc}
     */
    public void lock(Object key) throws CacheException 
    {
    }

    /**
     * {@inheritDoc}
     */
    public void unlock(Object key) throws CacheException 
    {
    }
    
    /**
     * {@inheritDoc}
     */
    public Object read(Object key) throws org.hibernate.cache.CacheException
    {
        // A miss returns null, as JCS does for an absent key; read and get are interchangeable
        // here.
        return mCache.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public Object get(Object key) throws org.hibernate.cache.CacheException
    {
        return mCache.get(key);
    }

    /**
     * {@inheritDoc}
     */
    public void update(Object key, Object value) throws org.hibernate.cache.CacheException
    {
        try
        {
            // Overwrites any existing entry exactly like put; no version or lock check is made
            // first.
            mCache.put(key,value);
        } 
        catch (org.apache.jcs.access.exception.CacheException e)
        {
        	// The JCS exception is kept as the cause so the underlying failure stays visible to
        	// callers.
        	throw new com.melvaza.livesite.runtime.cache.CacheException("could not put key " + key, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void put(Object key, Object value) throws org.hibernate.cache.CacheException
    {
        try
        {
            mCache.put(key, value);
        }
        catch (org.apache.jcs.access.exception.CacheException e)
        {
        	throw new com.melvaza.livesite.runtime.cache.CacheException("could not put key " + key, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void remove(Object key) throws org.hibernate.cache.CacheException
    {
        try
        {
            mCache.remove(key);
        }
        catch (org.apache.jcs.access.exception.CacheException e)
        {
        	throw new com.melvaza.livesite.runtime.cache.CacheException("could not remove key " + key, e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public long nextTimestamp() 
    {
        // Uses Hibernate's shared Timestamper, the same sequence the provider's nextTimestamp
        // uses.
        return Timestamper.next();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getTimeout() 
    {
        // Fixed timeout returned for every region, independent of the configuration properties.
        return 245760000;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getRegionName()
    {
    	// The region name is read back from JCS statistics rather than from a stored field.
    	return mCache.getStatistics().getRegionName();
    }
    
    /**
     * {@inheritDoc}
     */
    public long getSizeInMemory()
    {
    	// -1 means the memory size is not measured.
    	return -1;
    }
    
    /**
     * {@inheritDoc}
     */
    public long getElementCountInMemory()
    {
    	// -1 means the in-memory element count is not measured.
    	return -1;
    }
    
    /**
     * {@inheritDoc}
     */
    public long getElementCountOnDisk()
    {
    	return 0;
    }
    
    /**
     * {@inheritDoc}
     */
    public Map toMap()
    {
    	// Returns null rather than an empty map, so callers must check for null before iterating.
    	return null;
    }
}
