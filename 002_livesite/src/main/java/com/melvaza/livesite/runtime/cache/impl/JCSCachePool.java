/*
 * Spreads entries over several JCS regions that share the base region's cache and element
 * attributes, choosing a region per key through Key.getPoolIndex. get and put touch only the key's
 * region, while remove, clear and destroy visit every region.
 */
package com.melvaza.livesite.runtime.cache.impl;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.CacheException;
import com.melvaza.livesite.runtime.cache.Key;

import java.util.Properties;

import org.apache.jcs.JCS;

public class JCSCachePool implements Cache {

	private JCSCache[] mCaches;
	
	public JCSCachePool(String regionName, Properties properties, int poolSize) {
		try {
			// For "pages" with poolSize 3 the regions are "pages", "pages1" and "pages2". A size
			// of zero or less fails and is rethrown as a RuntimeException.
			mCaches = new JCSCache[poolSize];
			final JCS baseCache = JCS.getInstance(regionName);
			mCaches[0] = new JCSCache(baseCache);
			
			for (int i=1; i<poolSize; i++) {
				String newRegionName = regionName + i;
				JCS.defineRegion(newRegionName, baseCache.getCacheAttributes(), baseCache.getDefaultElementAttributes());
				mCaches[i] = new JCSCache(newRegionName, properties);
			}
		} catch (Exception e) {
			throw new RuntimeException("Cache pool " + regionName + " initialization failed: ", e);
		}
	}

	public void clear() {
		for (int i=0; i<mCaches.length; i++) {
			mCaches[i].clear();
		}
	}

	public void destroy() {
		for (int i=0; i<mCaches.length; i++) {
			mCaches[i].destroy();
		}
		
	}

	public Object get(Key key) {
		// The index must fall within 0 to length minus one, and the same key must give the same
		// index each time for a stored value to be found again.
		JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
		return cache.get(key);
	}

	public void put(Key key, Object value) {
		JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
		cache.put(key, value);
	}

	public void put(Key key, Object value, long pttl) {
		JCSCache cache = mCaches[key.getPoolIndex(mCaches.length)];
		cache.put(key, value, pttl);
	}

	public void remove(Key key) throws CacheException {
		// Removing from every region finds the entry whatever index the key maps to.
		for (int i=0; i<mCaches.length; i++) {
			mCaches[i].remove(key);
		}
	}
}
