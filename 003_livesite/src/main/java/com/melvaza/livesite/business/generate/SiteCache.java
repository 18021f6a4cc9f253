package com.melvaza.livesite.business.generate;

import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Map containing a cache of site objects.  This eliminates redundant opening.
 * <p>
 * Sites are looked up by vanity path.
 * <p>
 * Note, the cache values are stored in the map regardless of whether they
 * are found.  This is so later calls with the same key do not require another
 * search.
 */
public class SiteCache {

    /**
     * The underlying map that caches objects.
     */
    protected final Map mCache = new HashMap();

    /**
     * The business site object.
     */
    protected final BusinessSite mBizSite;

    /**
     * The logger.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());


    /**
     * Ctor.
     * @param liveSiteContext the context.
     */
    public SiteCache(LiveSiteContext liveSiteContext) {
        mBizSite = liveSiteContext.getBusinessSite();
    }

    /**
     * Retrieves a site by vanity URL.
     * @param vPath the vanity path to the site.
     * @return the site, or null if it wasn't found.
     * @throws BusinessException in the event of error.
     */
    public Site getSite(String vPath) 
    throws BusinessException {
        mLogger.debug("key:  " + vPath);
        Site site;
        if ((site = (Site) mCache.get(vPath)) == null) {
            if (!mCache.containsKey(vPath)) {
                mLogger.debug("Cache miss.");
                if (mBizSite.siteExists(vPath)) {
                    mLogger.debug("Found; loading.");
                    site = mBizSite.getSite(vPath);
                }
                mCache.put(vPath, site);
            }
        }
        mLogger.debug("value:  " + (site != null ? site.getVPath() : null));
        return site;
    }

}
