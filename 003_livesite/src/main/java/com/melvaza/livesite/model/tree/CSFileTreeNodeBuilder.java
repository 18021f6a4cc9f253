/*
 * Fills a CSFileTreeNode from a CSFile: leaf and expandable flags, an optional icon class, the
 * vpath, the display name and, for business rules files, a description looked up through
 * LiveSiteContext. convertChildren is the recursion hook: CSFileTreeBuilder.getChildren calls it
 * for directories while depth allows, and it calls back into getChildren with the reduced depth.
 * The icon classes must be set through their setters before conversion to have any effect.
 */
package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>CSFileTreeNodeBuilder</code> responsible for converting/transforming the CSFile
 * into model format for the Tree.
 *
 */
public class CSFileTreeNodeBuilder {

	protected String mInnerNodeIconCls;
	protected String mLeafNodeIconCls;
	
	/**
	 * Each pattern matches a vpath ending in that rule type's file suffix; the backslash makes the
	 * suffix's first character match literally instead of as a regex symbol.
	 */
	private static final String CONDITIONS_REGEX = ".*\\" + RulesFileType.CONDITION.FILE_SUFFIX + "$";
	private static final String ACTIONS_REGEX = ".*\\" + RulesFileType.ACTION.FILE_SUFFIX + "$";
	private static final String SEGMENTS_REGEX = ".*\\" + RulesFileType.SEGMENT.FILE_SUFFIX + "$";
	
	public CSFileTreeNodeBuilder() {
		
	}
	/**
	 * Converts the file into a tree node, filling in the description for
	 * condition, action and segment files.
	 * @param file
	 * @param node
	 */
	public void convert(CSFile file, CSFileTreeNode node) throws Exception {
	    if ( file instanceof CSDir ) {
	        node.setExpandable(true);
	        node.setLeaf(false);
	        // A blank or unset icon class is skipped, leaving whatever iconCls the node already
	        // has.
	        if ( StringUtils.isNotBlank(mInnerNodeIconCls) ) {
	        	 node.setIconCls(mInnerNodeIconCls);
	        }
	    } else {
	        node.setExpandable(false);
	        node.setLeaf(true);
	        if ( StringUtils.isNotBlank(mLeafNodeIconCls) ) {
	        	 node.setIconCls(mLeafNodeIconCls);
	        }
	    }
	    String vPath = file.getVPath().toString();
	    node.setVpath(vPath);
	    node.setText(VPathHelper.getInstance().getName(vPath));
	    
	    // The suffix checks are exclusive, and a vpath matching none of them gets an empty
	    // description.
	    String description = "";
	    if (vPath.matches(CONDITIONS_REGEX)) {
	    	description = LiveSiteContext.getInstance().getBusinessRules().getConditions(vPath).getDescription();
	    } else if (vPath.matches(ACTIONS_REGEX)) {
	    	description = LiveSiteContext.getInstance().getBusinessRules().getAction(vPath).getDescription();
	    } else if (vPath.matches(SEGMENTS_REGEX)) {
	    	description = LiveSiteContext.getInstance().getBusinessRules().getSegment(vPath).getDescription();
	    } 
	    
	    node.setDescription(description);
	}
	
	public void setInnerNodeIconCls(String cls) {
		mInnerNodeIconCls = cls;
	}
	
	public void setLeafNodeIconCls(String cls) {
		mLeafNodeIconCls = cls;
	}

    /**
     * 
     * @param parentDir
     * @param parentNode
     * @param treeBuilder
     * @param depth
     */
	public void convertChildren(CSDir parentDir, CSFileTreeNode parentNode, CSFileTreeBuilder treeBuilder, int depth) {
	    // The caller has already decremented depth; for example, with maxDepth 2 the top call
	    // lists children at depth 2, and each child directory is filled here at depth 1 without
	    // descending further.
	    List<CSFileTreeNode> children = treeBuilder.getChildren( parentDir, depth );

        // Only a non-empty result replaces the child list and marks the node collapsed; otherwise
        // the node keeps the empty list from its constructor.
        if ( !children.isEmpty() ) {
            parentNode.setChildNodes(children);
            parentNode.setExpanded(false);   
        }
	}
	
	
	
}
