package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.util.CSFileQuery;

import java.util.Iterator;

/**
 * <code>ExpandableOnlyIfSubdirsTreeNodeBuilder</code> allows for overriding the display to only
 * make a directory expandable if it has subdirectories.
 *
 */
public class ExpandableOnlyIfSubdirsTreeNodeBuilder extends CSFileTreeNodeBuilder {
	
	/**
	 * Default constructor
	 */
	public ExpandableOnlyIfSubdirsTreeNodeBuilder() {
		super();
	}
	
	/**
	 * Converts the file node into a tree node
	 * @param file
	 * @param node
	 */
	@Override
	public void convert(CSFile file, CSFileTreeNode node) throws Exception {
		
		super.convert(file, node);
		// Looks for subdirectories only; plain files inside do not make the node expandable.
		Iterator it = CSFileQuery.DIR_ONLY.getFiles((CSDir) file);
		if (it.hasNext()) {
			node.setExpandable(true);	
		} else {
			// A directory with no subdirectories is shown as a leaf with the "folder" icon class,
			// which overrides any configured icon.
			node.setExpandable(false);
			node.setLeaf(true);
			node.setIconCls("folder");
		}
		

	}

}
