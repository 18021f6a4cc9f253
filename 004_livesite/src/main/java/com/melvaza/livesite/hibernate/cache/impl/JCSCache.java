/*
 * Adapts the project's JCS-backed cache region to the calls Hibernate makes on a second-level
 * cache. Reads and writes go straight to the inherited mCache region. JCS failures on writes and
 * removals are rethrown as the project's CacheException, with the key in the message. Locking does
 * nothing, so read and get behave the same and concurrent updates are not serialized here.
 */
package com.melvaza.livesite.hibernate.cache.impl;

import com.melvaza.livesite.runtime.cache.CacheException;

import java.util.Map;
import java.util.Properties;

import org.hibernate.cache.spi.support.SimpleTimestamper;

/**
 * Cache implementation that integrates JCS with Hibernate.
 */
public class JCSCache extends com.melvaza.livesite.runtime.cache.impl.JCSCache {
    public JCSCache(String pRegionName, Properties pProperties) {
        super(pRegionName, pProperties);
    }

    /**
     * Empty: no per-key lock is taken, and unlock likewise does nothing.
     */
    public void lock(Object key) throws CacheException {
    }

    public void unlock(Object key) throws CacheException {
    }

    /** Data will not be locked on read. */
    public Object read(Object key) throws org.hibernate.cache.CacheException {
        return mCache.get(key);
    }

    /**
     * Same lookup as read; a key that is not in the region comes back as whatever mCache.get
     * returns for it.
     */
    public Object get(Object key) throws org.hibernate.cache.CacheException {
        return mCache.get(key);
    }

    /**
     * Identical to put: both overwrite any existing value for the key in the region.
     */
    public void update(Object key, Object value) throws org.hibernate.cache.CacheException {
        try {
            mCache.put(key, value);
        } catch (org.apache.jcs.access.exception.CacheException e) {
            throw new CacheException("could not put key " + key, e);
        }
    }

    public void put(Object key, Object value) throws org.hibernate.cache.CacheException {
        try {
            mCache.put(key, value);
        } catch (org.apache.jcs.access.exception.CacheException e) {
            throw new CacheException("could not put key " + key, e);
        }
    }

    public void remove(Object key) throws org.hibernate.cache.CacheException {
        try {
            mCache.remove(key);
        } catch (org.apache.jcs.access.exception.CacheException e) {
            throw new CacheException("could not remove key " + key, e);
        }
    }

    public long nextTimestamp() {
        // Delegates to Hibernate's SimpleTimestamper, the same source JCSCacheProvider uses.
        return SimpleTimestamper.next();
    }

    public int getTimeout() {
        // A fixed value that does not depend on the region properties: 240 * 1024 * 1000 =
        // 245,760,000.
        return 240 * 1024 * 1000;
    }

    public String getRegionName() {
        // Read from the JCS region statistics, not from the constructor argument.
        return mCache.getStatistics().getRegionName();
    }

    public long getSizeInMemory() {
        return -1;
    }

    public long getElementCountInMemory() {
        return -1;
    }

    public long getElementCountOnDisk() {
        return 0;
    }

    public Map toMap() {
        return null;
    }
}
