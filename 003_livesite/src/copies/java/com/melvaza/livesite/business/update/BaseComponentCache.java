package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.BaseComponent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for accessing base components. This cache uses read-through caching and
 * caches misses.
 */
public class BaseComponentCache
{
  protected final Map mCache = new HashMap();
  protected final BusinessComponent mBizComponent;
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Create a cache.
   */
  public BaseComponentCache(LiveSiteContext liveSiteContext)
  {
    mBizComponent = new BusinessComponent(liveSiteContext);
  }

  /**
   * Get the BaseComponent identified by the component's VPath.
   *
   * @param vPath   The component's VPath
   * @return The base component or null if no compatible base component exists
   */
  public BaseComponent getBaseComponent(String vPath)
    throws BusinessException
  {
    mLogger.debug("key:  " + vPath);
    BaseComponent component = (BaseComponent)this.mCache.get(vPath);
    // A cached null marks a VPath already looked up and not found. containsKey tells that apart
    // from a VPath never seen, so misses are not fetched again.
    if ((component == null) && (!mCache.containsKey(vPath)))
    {
      // The component wasn't found in the cache, so fetch it and cache it.
      mLogger.debug("Cache miss.");
      if (mBizComponent.componentExists(vPath))
      {
        mLogger.debug("Found; loading.");
          component =
          mBizComponent.getBaseComponentFromPage(vPath);
      }
      else if (mBizComponent.componentMoved(vPath))
      {
        mLogger.debug("Moved; loading.");
          String newVPath =
          mBizComponent.getMovedComponentVPath(vPath);
          component = mBizComponent.getBaseComponent(newVPath);
      }
      // Null is stored when the component neither exists nor moved. The key is always the
      // requested VPath, also when the component was loaded from its moved location.
      this.mCache.put(vPath, component);
    }
    mLogger.debug("value:  " + ((component != null) ? component.getVPath()
                                                   : null));

    return component;
  }
}
