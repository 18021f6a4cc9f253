package com.melvaza.livesite.business.packer.impl;

import com.melvaza.livesite.model.Site;

/**
 * Packer that filters Master Site only, based on SiteObjectPacker
 *
 */
public class MasterSitePacker extends SiteObjectPacker
{

	@Override
	public void addSite(Site site)
	{
		// Sites that are not master sites are dropped without notice. Accepted ones are stored and
		// serialized by SiteObjectPacker.
		if (site.isMasterSite())
		{
			// call super to add
			super.addSite(site);
		}
	}
}
