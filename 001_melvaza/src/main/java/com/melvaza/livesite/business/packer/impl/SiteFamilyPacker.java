package com.melvaza.livesite.business.packer.impl;

import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;

import java.util.ArrayList;
import java.util.List;

/**
 * Packer that returns only Master-Family sites (Master and Legacy); it does not return any sub sites
 *
 */
public class SiteFamilyPacker implements SitePacker<Site>
{
	//
	// Public static final members
	//

	public static final JsonConfig CONFIG = new JsonConfig();

	/**
	 * This config is shared by every instance and writes only name, id and VPath. It is mutable,
	 * so changing it changes all output.
	 */
	static
	{
		CONFIG.allow("name");
		CONFIG.allow("id");
		CONFIG.allow("VPath");
	}

	//
	// Protected members
	//

	protected List<Site> mSites = new ArrayList<Site>();


	//
	// SitePacker implementation
	//

	@Override
	public void addSite(Site site)
	{
		// Only master and legacy sites are kept, and sub sites are dropped silently. A null site
		// throws a NullPointerException here.
		if (site.isMasterSite() || site.isLegacySite())
		{
			// we should add site
			mSites.add(site);
		}
	}

	@Override
	public List<Site> getPackage()
	{
		// Returns the internal list, not a copy.
		return mSites;
	}

	@Override
	public String toJSON()
	{
		return JsonUtils.toJson(mSites, getConfig());
	}


	//
	// Protected methods
	//
	protected JsonConfig getConfig()
	{
		return CONFIG;
	}
}
