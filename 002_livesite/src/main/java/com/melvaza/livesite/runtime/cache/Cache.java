package com.melvaza.livesite.runtime.cache;

/**
 * Root interface for cache, cache factory and cache pool factory.
 */
public interface Cache {

    /**
     * Returns cached value or null if not in cache.
     * @return cached value
     */
    Object get(Key key);

    /**
     * Puts value in the cache.
     */
    void put(Key key, Object value);

    /**
     * Puts value in the cache with specified TTL in seconds.
     * @param ttlSeconds TTL in seconds
     */
    void put(Key key, Object value, long ttlSeconds);

    /**
     * Remove a cached value from a cache
     */
    void remove(Key key) throws CacheException;

    /**
     * Clears the cache
     */
    void clear();

    /**
     * Destroy all cache instances created from the factory.
     */
    void destroy();

}
