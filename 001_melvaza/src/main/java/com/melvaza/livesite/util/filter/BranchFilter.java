/*
 * Limits node searches to branches. matches accepts only CSBranch nodes, and getChildren descends
 * only into the sub-branches of a branch, deferring to the inherited NodeFilter behaviour for any
 * other node.
 */
package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.util.NodeFilter;

public class BranchFilter extends NodeFilter
{
	@Override
	protected CSNode[] getChildren(CSNode startNode) throws CSException
	{
		// if the start node is a branch, recurse over sub-branches only
		if(startNode instanceof CSBranch)
		{
			return ((CSBranch) startNode).getSubBranches();
		}
		else
		{
			return super.getChildren(startNode);
		}
	}

	@Override
	public boolean matches(CSNode startNode) throws CSException
	{
		return startNode instanceof CSBranch;
	}
}
