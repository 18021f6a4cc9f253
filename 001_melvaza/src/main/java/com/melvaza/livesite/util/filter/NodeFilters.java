/*
 * Holds shared filter instances as constants for finding pages, templates, sites, components,
 * images, DCRs and branches. Most are anonymous FileVpathFilter subclasses, so they only ever
 * match simple files. Each decides by passing the file's vpath string to one VPathHelper test.
 * SITE_FILTER and BRANCH_FILTER reuse the dedicated filter classes instead.
 */
package com.melvaza.livesite.util.filter;

import com.melvaza.livesite.util.NodeFilter;
import com.melvaza.livesite.util.VPathHelper;

public class NodeFilters
{
	/**
	 * Helper filters for getting the various different pages, templates etc. from an
	 * area in a provider
	 */
	public static final NodeFilter PAGE_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			return VPathHelper.getInstance().isPage(fileVpath);
		}
	};

	protected NodeFilters()
	{
	}

	public static final NodeFilter TEMPLATE_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			return VPathHelper.getInstance().isTemplate(fileVpath);
		}
	};

	public static final NodeFilter SITE_PAGE_TEMPLATE_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			VPathHelper instance = VPathHelper.getInstance();
			// Combines two VPathHelper checks with OR, so pages and files accepted by
			// isSiteTemplate both pass; TEMPLATE_FILTER uses isTemplate instead.
			return instance.isPage(fileVpath) || instance.isSiteTemplate(fileVpath);
		}
	};

	/**
	 * Unlike the vpath filters here, SiteFilter also restricts recursion to the sites folder and
	 * each site folder.
	 */
	public static final NodeFilter SITE_FILTER = new SiteFilter();

	public static final NodeFilter COMPONENT_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			return VPathHelper.getInstance().isComponent(fileVpath);
		}
	};

	public static final NodeFilter IMAGE_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			return VPathHelper.getInstance().isImage(fileVpath);
		}
	};

	public static final NodeFilter DCR_FILTER = new FileVpathFilter()
	{
		@Override
		protected boolean matches(String fileVpath)
		{
			return VPathHelper.getInstance().isDCR(fileVpath);
		}
	};

	public static final NodeFilter BRANCH_FILTER = new BranchFilter();
}
