/*
 * Implements the JCS auxiliary factory by handing out a new NoOpAuxiliaryCache on each createCache
 * call, ignoring every argument.
 */
package com.melvaza.livesite.runtime.cache;

import org.apache.jcs.auxiliary.AuxiliaryCache;
import org.apache.jcs.auxiliary.AuxiliaryCacheAttributes;
import org.apache.jcs.auxiliary.AuxiliaryCacheFactory;
import org.apache.jcs.engine.behavior.ICompositeCacheManager;
import org.apache.jcs.engine.behavior.IElementSerializer;

/**
 * Factory for {@link NoOpAuxiliaryCache}.
 */

public class NoOpAuxiliaryCacheFactory implements AuxiliaryCacheFactory{

    /**
     * Name stored by setName and returned unchanged by getName; null until set.
     */
    protected String mName;

    public AuxiliaryCache createCache(AuxiliaryCacheAttributes auxiliaryCacheAttributes, ICompositeCacheManager iCompositeCacheManager, ICacheEventLogger iCacheEventLogger, IElementSerializer iElementSerializer) {
        return new NoOpAuxiliaryCache();
    }

    /**
     * The form of createCache that the JCS 1.3 cache manager calls.
     */
    public AuxiliaryCache createCache(AuxiliaryCacheAttributes auxiliaryCacheAttributes, ICompositeCacheManager iCompositeCacheManager) {
        // Passing null for the logger and serializer is harmless, since the four-argument form
        // never reads them.
        return createCache(auxiliaryCacheAttributes, iCompositeCacheManager, null, null);
    }

    public String getName() {
        return mName;
    }

    public void setName(String s) {
        mName = s;
    }
}
