package com.melvaza.livesite.runtime.cache;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

/**
 * Interface for generation of keys used to clear entries in the cache.
 */
public interface ClearKeyGenerator
{
  /** COMPONENT_BEAN_ID */
  static final String COMPONENT_BEAN_ID = "runtime.cache.ComponentClearKeyGenerator";

  /**
   * Constructs a key used to clear entries from the cache for the given site, page and component.
   * @param site site
   * @param page page
   * @param component component
   * @return The key generated
   */
  BaseClearKey createClearKey(EndUserSite site, RuntimePage page, RuntimeComponent component);

}
