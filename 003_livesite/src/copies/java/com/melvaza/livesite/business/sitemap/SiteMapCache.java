package com.melvaza.livesite.business.sitemap;

import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.sitemap.SiteMapXml;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * As soon as the sitemap
 * is updated for a page in one iteration, it is incorrect for editing the next page, hence
 * the need for a cache of updated SiteMapXml in memory.
 */
public class SiteMapCache
{
    /**
     * One cached sitemap plus whether it has been changed since it was loaded or last saved.
     */
    protected class CacheEntry
    {
        protected SiteMapXml mSiteMap = null;
        protected boolean mDirty      = false;

        @Override
        public String toString()
        {
            return "[" + (mSiteMap!=null? mSiteMap.getVPath():null) + ", " + mDirty + "]";
        }
    }

    /**
     * Keyed by sitemap vpath. A key mapped to null records a sitemap known not to exist, so the
     * existence check is not repeated.
     */
    protected final Map<String, CacheEntry> mCache = new HashMap<String, CacheEntry>();
    protected final BusinessSiteMap mBizSiteMap;
    protected final Log             mLogger = LogFactory.getLog(this.getClass());

    public SiteMapCache(LiveSiteContext liveSiteContext)
    {
        mBizSiteMap = liveSiteContext.getBusinessSiteMap();
    }

    public SiteMapXml getSiteMap(String vPath) throws BusinessException
    {
        mLogger.debug("key:  " + vPath);
        CacheEntry entry;

        // Retrieve site map entry from cache:

        entry = mCache.get(vPath);
        // containsKey separates "never looked up" from "looked up and missing", since both give a
        // null from get.
        if (null == entry && !mCache.containsKey(vPath))
        {
            mLogger.debug("Cache miss.");

            // First call for this sitemap, or site map does not exist:
            if (mBizSiteMap.siteMapExists(vPath))
            {
                mLogger.debug("Found; loading.");

                entry = new CacheEntry();
                entry.mSiteMap = mBizSiteMap.getSiteMapXml(vPath);
            }
            // Stores null when the sitemap does not exist, which caches the miss.
            mCache.put(vPath, entry);
        }

        mLogger.debug("value:  " + entry);

        // Return entry found in cache.
        return (null!=entry? entry.mSiteMap: null);
    }

    /**
     * Marks a loaded sitemap for saving. A vpath that was never looked up, or was found missing,
     * throws IllegalArgumentException.
     */
    public void dirty(String vPath)
    {
        CacheEntry entry = mCache.get(vPath);
        if (null == entry)
        {
            throw new IllegalArgumentException(
                "Can't mark a file dirty if it is not in the cache: " + vPath);
        }
        entry.mDirty = true;
    }

    /**
     * Writes only entries marked dirty and clears the flag, so a second call with no new changes
     * writes nothing.
     */
    public void saveSiteMaps()
    {
        for(CacheEntry entry: mCache.values())
        {
            if (null != entry && entry.mDirty)
            {
            	// Save the site map if it was modified:
                mBizSiteMap.updateSiteMapXml(entry.mSiteMap);
                entry.mDirty    = false;
            }
        }
    }
}
