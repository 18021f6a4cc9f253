package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.BaseModule;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for accessing base modules. This cache uses read-through caching and
 * caches misses.
 */
public class BaseModuleCache
{
  protected final Map<String, BaseModule> mCache = new HashMap<String, BaseModule>();
  protected final BusinessComponent mBizModule;
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Create a cache.
   */
  public BaseModuleCache(LiveSiteContext liveSiteContext)
  {
    mBizModule = new BusinessComponent(liveSiteContext);
  }

  /**
   * Get the BaseModule identified by the module's VPath.
   *
   * @param vPath   The module's VPath
   * @return The base Module or null if no compatible base Module exists
   */
  public BaseModule getBaseModule(String vPath)
    throws BusinessException
  {
    if (mLogger.isDebugEnabled()) { mLogger.debug("key:  " + vPath); }
    // Existence is checked on every call, before the cache is read. A module that is gone and not
    // moved is dropped from the cache and null is returned, so such a module is never served from
    // here.
    if (!mBizModule.moduleExists(vPath) && !mBizModule.moduleMoved(vPath))
    {
      //If the module doesn't exist - ensure it isn't in the cache
      if (mCache.containsKey(vPath)) mCache.remove(vPath);
      return null;
    }
    BaseModule module = this.mCache.get(vPath);
    // containsKey tells a cached null apart from a VPath never fetched.
    if ((module == null) && (!mCache.containsKey(vPath)))
    {
      // The Module wasn't found in the cache, so fetch it and cache it.
      if (mLogger.isDebugEnabled()) { mLogger.debug("Cache miss."); }
      if (mBizModule.moduleExists(vPath))
      {
        if (mLogger.isDebugEnabled()) { mLogger.debug("Found; loading."); }
          module =
          mBizModule.getBaseModule(vPath, -1L);
      }
      else if (mBizModule.moduleMoved(vPath))
      {
        if (mLogger.isDebugEnabled()) { mLogger.debug("Moved; loading."); }
          String newVPath =
          mBizModule.getMovedModuleVPath(vPath);
          module = mBizModule.getBaseModule(newVPath, -1L);
      }
      // Cached under the requested VPath, also when the module was loaded from its moved location.
      this.mCache.put(vPath, module);
    }
    if (mLogger.isDebugEnabled())
    {
      mLogger.debug("value:  " +
        ((module != null) ? module.getBaseModuleVpath() : null));
    }

    return module;
  }
}
