package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

/**
 * Interface for generation of keys.
 */
public interface KeyGenerator
  {
  /** COMPONENT_BEAN_ID */
  static final String COMPONENT_BEAN_ID = "runtime.cache.ComponentKeyGenerator";

  /**
   * Constructs a key to uniquely identify an entry in the cache for the given request context.
   * @param context Context
   * @return BaseKey The key generated
   */
  BaseKey createKey(BaseRequestContext context);

}
