package com.melvaza.livesite.business.update;

import com.melvaza.livesite.model.Site;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache of the sites known to this server, keyed by site vPath; a newly created site is added
 * as soon as it is created.
 */
public class SitesCache {

    protected static final Map<String, Site> sCache = new ConcurrentHashMap<String, Site>();

    protected static final Log mLogger = LogFactory.getLog(SitesCache.class);

    /**
     * Adds (or replaces) a site in the cache.
     * @param liveSiteContext the context of the request that created the site
     * @param site the site
     */
    public static void addSiteToCache(LiveSiteContextService liveSiteContext, Site site) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("addSiteToCache: " + site.getVPath());
        }
        sCache.put(site.getVPath(), site);
    }
}
