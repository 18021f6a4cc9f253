/*
 * Implements the JCS memory cache contract while holding no entries: store, remove and dispose
 * calls are ignored, and every lookup reports a miss or an empty result. The only state kept is
 * the owning composite cache and its attributes, set by initialize and read back through the
 * getters.
 */
package com.melvaza.livesite.runtime.dotnet.cache;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.jcs.engine.behavior.ICacheElement;
import org.apache.jcs.engine.behavior.ICompositeCacheAttributes;
import org.apache.jcs.engine.control.CompositeCache;
import org.apache.jcs.engine.memory.MemoryCache;
import org.apache.jcs.engine.stats.Stats;
import org.apache.jcs.engine.stats.behavior.IStats;

/**
 * Implements the jcs memory cache interface as a no-op.
 * <p>
 * Pass the following property to jcs on initialization, if instantiating from a property file.
 * memory.class=com.melvaza.livesite.runtime.dotnet.cache.NoopMemoryCache
 */
public class NoopMemoryCache implements MemoryCache {

	protected CompositeCache mCompositeCache;
	protected ICompositeCacheAttributes mCompositeCacheAttributes;
	
	/**
	 * Until this runs, both getters return null; setCacheAttributes can replace the attributes
	 * taken here.
	 */
	public void initialize(CompositeCache compositeCache) {
		mCompositeCache = compositeCache;
		mCompositeCacheAttributes = compositeCache.getCacheAttributes();
	}
	
	public CompositeCache getCompositeCache() {
		return mCompositeCache;
	}
	
	public void setCacheAttributes(ICompositeCacheAttributes attributes) {
		mCompositeCacheAttributes = attributes;
	}
	
	public ICompositeCacheAttributes getCacheAttributes() {
		return mCompositeCacheAttributes;
	}
	
	// MemoryCache Interface
  public void dispose() throws IOException {
  }
  
  public int freeElements(int numberToFree) throws IOException {
  	return 0;
  }

  /**
   * Always a miss, because update discards every element it receives.
   */
  public ICacheElement get(Serializable key) throws IOException {
  	return null;
  }

  public ICacheElement getQuiet(Serializable key) throws IOException {
  	return null;
  }

  public Set getGroupKeys(String groupName) {
  	return Collections.EMPTY_SET;
  }

  public Iterator getIterator() {
  	return Collections.EMPTY_LIST.iterator();
  }

  public Object[] getKeyArray() {
  	return new Object[0];
  }

  public Map getMultiple(Set arg0) throws IOException {
  	return Collections.EMPTY_MAP;
  }

  public int getSize() {
  	return 0;
  }

  /**
   * A new, unpopulated Stats object is built on each call.
   */
  public IStats getStatistics() {
  	return new Stats();
  }

  public boolean remove(Serializable key) throws IOException {
  	return false;
  }

  public void removeAll() throws IOException {
  }

  /**
   * The element is dropped, so getSize stays 0 and get keeps returning null.
   */
  public void update(ICacheElement element) throws IOException {
  }

  public void waterfal(ICacheElement element) throws IOException {
  }
}
