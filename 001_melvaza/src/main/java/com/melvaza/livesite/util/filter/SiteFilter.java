package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.VPathHelper;

public class SiteFilter extends FileVpathFilter
{
	@Override
	protected boolean matches(String fileVpath)
	{
		return VPathHelper.getInstance().isSiteFile(fileVpath);
	}

	/**
	 * Descent stops at the sites directory and each site directory. Site files are found directly
	 * under them without scanning site contents.
	 */
	@Override
	protected boolean shouldRecurse(CSNode startNode)
	{
		// we only want to recurse in to the live-e/sites and live-e/sites/xxxx folders, not everything below it
		String nodeVpath = startNode.getVPath().toString();
		return VPathHelper.getInstance().isSitesDir(nodeVpath) || VPathHelper.getInstance().isSiteDir(nodeVpath);
	}
}
