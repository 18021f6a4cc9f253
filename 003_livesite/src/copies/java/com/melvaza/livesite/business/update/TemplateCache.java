package com.melvaza.livesite.business.update;

import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cache for accessing templates. This cache uses read-through caching and
 * caches misses.
 */
public class TemplateCache
{
  protected final Map mCache = new HashMap();
  protected final BusinessPage mBizPage;
  protected final Log mLogger = LogFactory.getLog(getClass());

  /**
   * Create a cache.
   */
  public TemplateCache(LiveSiteContext liveSiteContext)
  {
    mBizPage = new BusinessPage(liveSiteContext);
  }

  /**
   * Get a template. Returns null if the template identified by
   * <code>vPath</code> does not exist in the site identified by the
   * <code>areaVPath</code>.
   */
  public Page getTemplate(String vPath, String areaVPath)
    throws BusinessException
  {
    mLogger.debug("key:  " + vPath);
    Page template = (Page)this.mCache.get(vPath);

    // containsKey tells a cached miss (null value) apart from a VPath never looked up, so misses
    // are not fetched again.
    if ((template == null) && (!this.mCache.containsKey(vPath)))
    {
      // The template wasn't found in the cache, so fetch it and cache it.
      mLogger.debug("Cache miss.");
      // The scope of vPath decides which existence, move and staging-path calls apply. A
      // site-scoped template is never looked up globally, and a global one never per site.
      if (VPathHelper.getInstance().isInSite(vPath))
      {
        // The template is in the site, so try site-scoped templates.

        if (this.mBizPage.siteTemplateExists(vPath, areaVPath))
        {
        	mLogger.debug("Found; loading.");
            // An existing template is loaded from the staging path derived from vPath and
            // areaVPath, not from vPath itself.
            template = this.mBizPage.getTemplate(
                VPathHelper.getInstance().toSiteTemplateStaging(vPath, areaVPath),
                areaVPath, -1L, true, null);
        }
        else if (this.mBizPage.siteTemplateMoved(vPath, areaVPath))
        {
        	mLogger.debug("Moved; loading.");
            String newVPath = this.mBizPage.
              getMovedSiteTemplateVPath(vPath, areaVPath);
            template = this.mBizPage.getTemplate(newVPath, true);
        }
      }
      else
      {
        // The template is not in the site, so try global templates.

    	  if (this.mBizPage.templateExists(vPath))
        {
        	mLogger.debug("Found; loading.");
            template = this.mBizPage.getTemplate(VPathHelper.getInstance().
                toTemplateStaging(vPath), areaVPath, -1L, true, null);
        }
        else if (this.mBizPage.templateMoved(vPath))
        {
        	mLogger.debug("Moved; loading.");
            String newVPath = this.mBizPage.getMovedTemplateVPath(vPath);
            template = this.mBizPage.getTemplate(newVPath, areaVPath);
        }
      }
      // The key is vPath alone. A later call with the same vPath and another areaVPath gets this
      // cached result, including a cached null.
      this.mCache.put(vPath, template);
    }
    mLogger.debug("value:  " + ((template != null) ? template.getVPath()
                                                   : null));

    return template;
  }
}
