/*
 * Keeps every added site in insertion order and writes the list as JSON limited to a shared set of
 * site properties. Subclasses may narrow intake by overriding addSite or change the fields via
 * getConfig.
 */
package com.melvaza.livesite.business.packer.impl;

import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;

import java.util.ArrayList;
import java.util.List;

/**
 *  Simplest implementation that accepts all incoming sites without any filtering
 *
 */
public class SiteObjectPacker implements SitePacker<Site>
{
	//
	// Public static final members
	//
	public static final JsonConfig CONFIG = new JsonConfig();

	/**
	 * Runs once at class load, so CONFIG is filled before any instance serialises, and every
	 * instance shares it.
	 */
	static
	{
		CONFIG.allow("name");
		CONFIG.allow("id");
		CONFIG.allow("VPath");
		CONFIG.allow("directory");
		CONFIG.allow("masterSiteId");
		CONFIG.allow("locale");
		CONFIG.allow("masterLocale");
		CONFIG.allow("localeName");
		CONFIG.allow("applicationType");
        // Dotted names pick properties of the nested pageLayoutConfigInfo object.
        CONFIG.allow("pageLayoutConfigInfo.pageTypeId");
		CONFIG.allow("pageLayoutConfigInfo.layoutId");
		CONFIG.allow("pageLayoutConfigInfo.fixedLayoutCanvasPath");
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
		mSites.add(site);
	}

	@Override
	public List<Site> getPackage()
	{
		// Returns the live list, not a copy, so changes to it alter later toJSON output.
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
