package com.melvaza.livesite.util.filter;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.NodeFilter;

/**
 * Filters rules files from a search
 */
public class RuleFileFilter extends NodeFilter
{
	protected final RulesFileType mType;

	/**
	 * Create a new filter for a rules file type.
	 *
	 * @param type The type to filter by.
	 */
	public RuleFileFilter(RulesFileType type)
	{
		mType = type;
	}

	@Override
	public boolean matches(CSNode node) throws CSException
	{
		// Non-files short-circuit before getVPath is called. The type is judged on the
		// area-relative path, so the branch and area holding the file do not matter. mType must
		// not be null.
		return node instanceof CSSimpleFile &&
				mType.isTypeOf(node.getVPath().getAreaRelativePath().toString());
	}
}
