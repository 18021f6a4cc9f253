package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeFilter;

/**
 * <code>ContentRulesNodeFilter</code> filters simple files for displaying in the tree.
 *
 */
public class ContentRulesNodeFilter extends NodeFilter {
	
	/** The content types this node filter is for */
	protected final String[] mContentTypes;
	
	public ContentRulesNodeFilter(String[] contentTypes) {
		this.mContentTypes = contentTypes;
	}
	
	/**
	 * @see com.melvaza.livesite.util.NodeFilter#matches(com.melvaza.cssdk.filesys.CSNode)
	 */
	@Override
	public boolean matches(CSNode node) throws CSException {
		
		// Only simple files pass. Directories are rejected too, so a tree built with this filter
		// never descends below the first level.
		if ( node instanceof CSSimpleFile) {
			return true;
		}
		return false;
	}

}
