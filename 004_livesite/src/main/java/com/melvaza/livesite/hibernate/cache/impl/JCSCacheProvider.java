/*
 * Turns the project's JCS cache service into a source of Hibernate-facing cache regions.
 * buildCache hands off to the inherited createCache, and the getInstance override builds this
 * package's JCSCache instead of the base runtime class. Timestamps come from the same
 * SimpleTimestamper the regions use.
 */
package com.melvaza.livesite.hibernate.cache.impl;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.impl.JCSCacheService;

import java.util.Properties;

import org.hibernate.cache.spi.support.SimpleTimestamper;

/**
 * Cache provider that uses JCS and instantiates
 * Hibernate-specific JCS instances.
 */
public class JCSCacheProvider extends JCSCacheService {

    public Cache buildCache(String pRegion, Properties pProperties) {
        return createCache(pRegion, pProperties);
    }

    protected com.melvaza.livesite.runtime.cache.impl.JCSCache getInstance(
            String pRegion, Properties pProperties) {
        return new JCSCache(pRegion, pProperties);
    }

    public long nextTimestamp() {
        return SimpleTimestamper.next();
    }

    public boolean isMinimalPutsEnabledByDefault() {
        // Returns false, so minimal puts are not switched on by default.
        return false;
    }

}
