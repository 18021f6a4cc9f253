package com.melvaza.livesite.model.metadata;

import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.web.util.MapBean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds segments keyed by segment id, sites keyed by site id, and each site's segment map keyed by
 * site id.
 */
public class SegmentsInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	protected MapBean mSegments = new MapBean();
	protected MapBean mSites = new MapBean();
	protected MapBean mSiteSegments = new MapBean();
	
	/**
	 * @return the segments
	 */
	public MapBean getSegments()
	{
		return mSegments;
	}
	
	public MapBean getEnabledSegments()
	{
		// Builds a new map on every call, keyed by segment id. Disabled segments are left out.
		Map map = new HashMap();
		for (Iterator iter = mSegments.getValues().iterator(); 
			iter.hasNext(); )
		{
			Segment segment = (Segment) iter.next();
			if (segment.isEnabled())
				map.put(segment.getId(), segment);
		}
		return new MapBean(map);
	}
	
	/**
	 * @param segments the segments to set
	 */
	public void setSegments(MapBean segments)
	{
		mSegments = segments;
	}
	
	/**
	 * @return the sites
	 */
	public MapBean getSites()
	{
		return mSites;
	}
	
	/**
	 * @param sites the sites to set
	 */
	public void setSites(MapBean sites)
	{
		mSites = sites;
	}
	
	/**
	 * @return the siteSegments
	 */
	public MapBean getSiteSegments()
	{
		return mSiteSegments;
	}
	
	/**
	 * @param siteSegments the siteSegments to set
	 */
	public void setSiteSegments(MapBean siteSegments)
	{
		mSiteSegments = siteSegments;
	}

}
