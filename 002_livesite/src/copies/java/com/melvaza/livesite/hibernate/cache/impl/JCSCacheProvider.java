/*
 * Hibernate cache provider built on the LiveSite JCS cache service. buildCache casts the inherited
 * createCache result to Hibernate's Cache. The overridden getInstance returns the Hibernate-facing
 * JCSCache adaptor, which implements that interface.
 */
package com.melvaza.livesite.hibernate.cache.impl;

import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;

import java.util.Properties;

import org.hibernate.cache.Cache;
import org.hibernate.cache.CacheProvider;
import org.hibernate.cache.Timestamper;

/**
 * Second-level cache provider for LiveSite based on Apache JCS.
 */
public class JCSCacheProvider extends JCSCacheService implements CacheProvider
{
	/**
     * {@inheritDoc}
     */
	public Cache buildCache(String pRegion, Properties pProperties) 
	{
		// The cast throws ClassCastException if createCache yields an object that is not a
		// Hibernate Cache.
		return (Cache) createCache(pRegion, pProperties);
	}
	
	/**
     * {@inheritDoc}
     */
    protected com.melvaza.livesite.runtime.cache.impl.JCSCache getInstance(String pRegion, Properties pProperties) 
    {
        // Builds the adaptor subclass so each instance also implements Hibernate's Cache.
        return new JCSCache(pRegion, pProperties);
    }
    
    /**
     * {@inheritDoc}
     */
    public long nextTimestamp() 
    {
        return Timestamper.next();
    }
    
	/**
     * {@inheritDoc}
     */
	public boolean isMinimalPutsEnabledByDefault() 
	{
		// Minimal puts stay off unless the configuration turns them on.
		return false;
	}
}
