/*
 * JCS auxiliary cache that holds nothing: writes, removals and disposal are ignored, lookups
 * return null or empty collections, and size is zero, so every lookup through it misses.
 */
package com.melvaza.livesite.runtime.cache;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.jcs.auxiliary.AuxiliaryCache;
import org.apache.jcs.auxiliary.AuxiliaryCacheAttributes;
import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.IElementSerializer;
import org.apache.jcs.engine.stats.Stats;
import org.apache.jcs.engine.stats.behavior.IStats;

/**
 * Auxiliary cache that stores nothing and ignores all calls.
 */
public class NoOpAuxiliaryCache implements AuxiliaryCache{

    public AuxiliaryCacheAttributes getAuxiliaryCacheAttributes() {
        return null;
    }

    public void setCacheEventLogger(ICacheEventLogger iCacheEventLogger) {
        //ignore
    }

    public void setElementSerializer(IElementSerializer iElementSerializer) {
        //ignore
    }

    public String getCacheName() {
        return null;
    }

    /**
     * Group, matching and multiple lookups return immutable empty sets and maps, so callers must
     * not add to them.
     */
    public Set getGroupKeys(String s) throws IOException {
        return Collections.emptySet();
    }

    /**
     * Returns a fresh empty Stats rather than null, unlike getCacheName and
     * getAuxiliaryCacheAttributes, which return null.
     */
    public IStats getStatistics() {
        return new Stats();
    }

    public void dispose() throws IOException {
        //ignore
    }

    /**
     * Null here means no element for the key, every time.
     */
    public ICacheElement get(Serializable serializable) throws IOException {
        return null;
    }

    public Map getMatching(String s) throws IOException {
        return Collections.emptyMap();
    }

    public Map getMultiple(Set set) throws IOException {
        return Collections.emptyMap();
    }

    public int getSize() {
        return 0;
    }

    public String getStats() {
        return "None";
    }

    public int getStatus() {
        return 0;
    }

    /**
     * Reports false because there is never an entry to remove.
     */
    public boolean remove(Serializable serializable) throws IOException {
        return false;
    }

    public void removeAll() throws IOException {
        //ignore
    }

    public void setKeyMatcher(IKeyMatcher iKeyMatcher) {
        //ignore
    }

    public void update(ICacheElement iCacheElement) throws IOException {
        //ignore
    }

    public int getCacheType() {
        return 0;
    }
}
