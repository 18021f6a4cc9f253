/*
 * Caches site maps by path so each is loaded once and saved in a batch. getSiteMap loads a map on
 * first request, dirty flags a cached entry, and saveSiteMaps writes back every flagged entry and
 * clears its flag. A path whose site map does not exist is cached with a null entry.
 */
package com.melvaza.livesite.business.sitemap;

import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteMapCache
{
    protected class CacheEntry
    {
        protected SiteMapXml mSiteMap = null;
        protected boolean    mDirty   = false;

        public String toString() {
        	return "["+(mSiteMap!=null ?mSiteMap.getVPath():null)+", "+mDirty+"]";
        }
    }
    
    protected final Map       mCache = new HashMap();    
    protected final BusinessSiteMap mBizSiteMap;
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    public SiteMapCache(LiveSiteContextService context)
    {
        mBizSiteMap     = context.getBusinessSiteMap();
    }
    
    public SiteMapXml getSiteMap(String siteMapPath) throws BusinessException
    {
    	mLogger.debug("key:  "+siteMapPath);
        CacheEntry entry = (CacheEntry)mCache.get(siteMapPath);
        // A null entry under a present key means an earlier lookup found no site map, so
        // containsKey stops siteMapExists from being asked again.
        if(null == entry && !mCache.containsKey(siteMapPath))
        {
        	mLogger.debug("Cache miss.");
            if(mBizSiteMap.siteMapExists(siteMapPath))
            {
            	mLogger.debug("Found; loading.");
                entry = new CacheEntry();
                entry.mSiteMap = mBizSiteMap.getSiteMapXml(siteMapPath);
            }
            // The null entry is stored as well, so a missing map is remembered.
            mCache.put(siteMapPath, entry);
        }
        mLogger.debug("value:  "+entry);
        return null != entry ? entry.mSiteMap : null;
    }
    
    /**
     * getSiteMap must have found the map first; a path never looked up, or one found missing,
     * throws IllegalArgumentException.
     */
    public void dirty(String siteMapPath)
    {
        CacheEntry entry = (CacheEntry)mCache.get(siteMapPath);
        if(null != entry)
        {
            entry.mDirty = true;
        }
        else
        {
            throw new IllegalArgumentException("Can't mark a file dirty if it is not in the cache: "+siteMapPath);
        }
    }
    
    public void saveSiteMaps()
    {
        for(Iterator i = mCache.values().iterator(); i.hasNext();)
        {
            CacheEntry entry = (CacheEntry)i.next();
            // Null entries for missing maps are skipped.
            if(null != entry && entry.mDirty)
            {
                mBizSiteMap.updateSiteMapXml(entry.mSiteMap);
                // Clearing the flag after saving keeps a second call from writing the same map
                // again.
                entry.mDirty = false;
            }
        }
    }
}
