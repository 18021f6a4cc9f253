/*
 * Builds a SegmentsInfo holding a set of sites, each site's segment map read from its site map
 * file, and the segments those maps point to. buildSegmentsInfo runs four steps in a fixed order
 * on one SegmentsInfo: segments, then sites, then site segments, then filtering. Which sites are
 * used depends on the id and vpath sets and the writable-only flag, all set through the setters
 * before the build. When neither set has entries, every available or writable site is used.
 */
package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.util.MapBean;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SegmentsBuilder
{
    protected final Log mLogger = LogFactory.getLog(getClass());
    
	protected LiveSiteContextService mContext;
	/**
	 * A null or empty set counts as no selection, as areSitesSelectedById and
	 * areSitesSelectedByVPath show.
	 */
	protected Set mSelectedSiteVPaths = new HashSet();
    protected Set mSelectedSiteIds = new HashSet();
    protected Set mSelectedSegmentIds = new HashSet();
    /**
     * Only read when sites come from the id maps; sites selected by vpath are looked up without
     * checking this flag.
     */
    protected boolean mBuildWritableSitesOnly = false;
    
    /**
	 * @return the buildSelectedSegmentIds
	 */
	public Set getSelectedSegmentIds()
	{
		return mSelectedSegmentIds;
	}
	
	/**
	 * @param buildSelectedSegmentIds the buildSelectedSegmentIds to set
	 */
	public void setSelectedSegmentIds(Set buildSelectedSegmentIds)
	{
		mSelectedSegmentIds = buildSelectedSegmentIds;
	}
    
    /**
	 * @return the buildSelectedSiteIds
	 */
	public Set getSelectedSiteIds()
	{
		return mSelectedSiteIds;
	}
	
	/**
	 * @param buildSelectedSiteIds the buildSelectedSiteIds to set
	 */
	public void setSelectedSiteIds(Set buildSelectedSiteIds)
	{
		mSelectedSiteIds = buildSelectedSiteIds;
	}

	/**
	 * @return the buildSelectedSiteVPaths
	 */
	public Set getSelectedSiteVPaths()
	{
		return mSelectedSiteVPaths;
	}
	
	/**
	 * @param buildSelectedSiteVPaths the buildSelectedSiteVPaths to set
	 */
	public void setSelectedSiteVPaths(Set buildSelectedSiteVPaths)
	{
		mSelectedSiteVPaths = buildSelectedSiteVPaths;
	}
	
	/**
	 * @return the buildWritableSitesOnly
	 */
	public boolean isBuildWritableSitesOnly()
	{
		return mBuildWritableSitesOnly;
	}

	/**
	 * @param buildWritableSitesOnly the buildWritableSitesOnly to set
	 */
	public void setBuildWritableSitesOnly(boolean buildWritableSitesOnly)
	{
		mBuildWritableSitesOnly = buildWritableSitesOnly;		
	}
	
	public SegmentsBuilder(LiveSiteContextService context)
	{
		mContext = context;
	}
	
	public SegmentsInfo buildSegmentsInfo()
	{
	    SegmentsInfo info = new SegmentsInfo();
		
		// Sites must be in info before buildSiteSegments iterates them, and filtering must come
		// last because it reads the site segment maps.
		buildSegments(info);
		buildSites(info);
		buildSiteSegments(info);
		
		filterSegments(info);
		
		return info;
	}
	
	/**
	 * Adds nothing in this class; segments put into info here are the only ones buildSiteSegments
	 * can link site segments to.
	 */
	protected void buildSegments(SegmentsInfo info)
	{		
	}
	
	protected void filterSegments(SegmentsInfo info)
	{
		if (areSitesSelectedById() || areSitesSelectedByVPath())
		{
			// We ended up with only site segments for selected sites.
			// Remove the unused segments so that we only save
			// what is needed
			Set usedSegmentIds = new HashSet();
			// Collects the keys of every site's segment map. For example, if site A maps s1 and
			// s2, site B maps s2, and the segments are s1, s2 and s3, then s3 is removed.
			for (Iterator iter = info.getSiteSegments().getValues().iterator();
				iter.hasNext(); )
			{
				MapBean segmentBean = (MapBean) iter.next();
				usedSegmentIds.addAll(segmentBean.getKeySet());
			}
			for (Iterator iter = info.getSegments().getValues().iterator();
				iter.hasNext(); )
			{
				Segment segment = (Segment) iter.next();
				if (!usedSegmentIds.contains(segment.getId()))
					iter.remove();
			}
		}
	}
	
	protected boolean areSitesSelectedById()
	{
		return (mSelectedSiteIds != null) && !mSelectedSiteIds.isEmpty();
	}
	
	protected boolean areSitesSelectedByVPath()
	{
		return (mSelectedSiteVPaths != null) && !mSelectedSiteVPaths.isEmpty();
	}
	
	protected void buildSites(SegmentsInfo info)
	{
	    BusinessSite bizSite = mContext.getBusinessSite();
		// Ids win when both sets have entries, and the vpath set is then ignored; the else branch
		// runs only when vpaths alone are given.
		if (areSitesSelectedById() || !areSitesSelectedByVPath())
		{
			Map sitesById = null;
			if (mBuildWritableSitesOnly)
				sitesById = bizSite.getWritableSitesById();
			else
				sitesById = bizSite.getAvailableSitesById();
			
			// Removes unselected ids from the map returned by the business site, then copies the
			// remaining entries into info.
			if (areSitesSelectedById())
			{
				for (Iterator iter = sitesById.keySet().iterator(); iter.hasNext(); )
				{
					String siteId = (String) iter.next();
					if (!mSelectedSiteIds.contains(siteId))
						iter.remove();
				}
			}
			
			info.getSites().getMap().putAll(sitesById);
		}
		else 
		{
			for (Iterator it = mSelectedSiteVPaths.iterator(); it.hasNext(); )
			{
				String siteVPath = (String) it.next();
				Site site = bizSite.getSite(siteVPath);
				info.getSites().getMap().put(site.getId(), site);
			}
		}
	}
	
	/**
	 * A site whose site map file does not exist gets no entry here, so during selection its
	 * segments count as unused in filterSegments.
	 */
	protected void buildSiteSegments(SegmentsInfo info)
	{
	    BusinessSiteMap bizSiteMap = mContext.getBusinessSiteMap();
		for (Iterator i = info.getSites().getEntrySet().iterator(); i.hasNext(); )
		{
			Map.Entry entry = (Map.Entry) i.next();
			String siteId = (String) entry.getKey();
			Site site = (Site) entry.getValue();
			
			String siteVPath = site.getVPath();
			String siteMapVPath = VPathHelper.getInstance().getSiteMapVPath(siteVPath); 			
			try
            {
    			if (NodeHelper.fileExists(siteMapVPath, mContext.getCSClient()))
    			{
    			    Map siteSegments = bizSiteMap.getSiteSegments(siteMapVPath);
    				// Stored before the loop, so an exception thrown while linking still leaves
    				// this site's map in info.
    				info.getSiteSegments().getMap().put(siteId, new MapBean(siteSegments));
                
    				for (Iterator j = siteSegments.entrySet().iterator(); j.hasNext(); )
    				{
    					Map.Entry entry2 = (Map.Entry) j.next();
    					String segmentId = (String) entry2.getKey();
    					SiteSegment siteSegment = (SiteSegment) entry2.getValue();
    					siteSegment.setSite(site);
    					// A site segment whose id has no matching segment stays in the site map
    					// but is not linked to any segment.
    					Segment segment = (Segment) info.getSegments().getValue(segmentId);
    					if (segment != null)
    						segment.addSiteSegment(siteSegment);
    				}
    			}
            }
            catch (Exception x)
            {
                // Failures are handled per site: the warning is logged and the loop moves on to
                // the next site.
                mLogger.warn("Unable to read site map " + siteMapVPath, x);
            }
		}
	}

}
