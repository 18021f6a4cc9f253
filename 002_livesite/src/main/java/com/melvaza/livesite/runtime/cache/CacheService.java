package com.melvaza.livesite.runtime.cache;

import java.util.Properties;

/**
 * Provides cache creation service.
 */
public interface CacheService {

    /**
     * Used as ApplicationContext Id for the component.
     */
    String APP_CONTEXT_ID = "runtime.cache.CacheService";

    /**
     * Creates a cache of a given name with given properties as a configuration.
     * @return the cache.
     */
    Cache createCache(String cacheName, Properties properties);

    /**
     * Creates a pool of caches of a given base name and a given cache properties.
     * For example if base name is cc.base.cache, and
     * properties are for JCS then this factory creates: cc.base.cache.0, cc.base.cache.1, cc.base.cache.2, ...
     * @return the cache factory.
     */
    Cache createCachePool(String cacheNameBase, Properties properties, int cacheCount);

    /**
     * Starts the caching service.
     * @param properties The configuration properties for the cache service.
     */
    void start(Properties properties);

    /**
     * Stops the caching service.
     */
    void stop();
}
