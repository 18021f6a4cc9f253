package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeHelper;

public class SiteByIdFilter extends SiteFilter
{
	protected final String mId;

	/**
	 * Create a new instance of this filter with a mandatory ID parameter to
	 * restrict our search.
	 *
	 * @param id The id of the site we want to restrict the search to.
	 */
	public SiteByIdFilter(String id)
	{
		// Checked only when assertions are enabled; matches relies on mId being non-null.
		assert id != null : "Must have a non-null id to filter upon.";

		mId = id;
	}

	@Override
	public boolean matches(CSNode startNode) throws CSException
	{
		// The superclass check guarantees a CSSimpleFile, which makes the cast below valid.
		if(super.matches(startNode))
		{
			CSSimpleFile siteFile = (CSSimpleFile) startNode;

			// compare the id attached to this file against our predetermined site id
			String siteId = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/Id");
			// mId is on the left so a file without the Id attribute compares as false.
			return mId.equals(siteId);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only the "ID" file in a site is ever returned here, no matter how many
	 * child files we have.
	 *
	 * @param startNode
	 * @return Either an empty array or just the ID file itself.
	 * @throws CSException
	 */
	@Override
	public CSNode[] findMatchingNodes(CSNode startNode) throws CSException
	{
		// No traversal: only startNode itself is tested, so the result is empty or that node.
		return filter(new CSNode[] {startNode}, true, true);
	}
}
