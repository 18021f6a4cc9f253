package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.common.text.StringUtil;

/**
 * <code>RelativeVpathTreeNodeBuilder</code> is the node builder for transforming CSFiles
 * into the associated TreeNode and applying the relative vpaths to the attribute and id fields.
 *
 */
public class RelativeVpathTreeNodeBuilder extends CSFileTreeNodeBuilder {
	
	/** The prefix removed from file vpaths to get the relative vpath */
	protected String mRelativeVPathPrefix = null;
	
	protected static final String RELATIVE_VPATH_KEY = "relativeVpath";
	
	/**
	 * Constructor
	 * @param relativeVpathPrefix
	 */
	public RelativeVpathTreeNodeBuilder(String relativeVpathPrefix) {
		super();
		this.mRelativeVPathPrefix = relativeVpathPrefix;
	}
	
	/**
	 * Converts the file node into a tree node
	 * @param file
	 * @param node
	 */
	@Override
	public void convert(CSFile file, CSFileTreeNode node) throws Exception {
		
		// Runs first; it sets the text and vpath used below and leaves a generated id that may be
		// replaced.
		super.convert(file, node);
		
		String fileVpath = file.getVPath().toString();
		String relativeVpath = "";
		
		// Example: the prefix /a/b and the vpath /a/b/c.xml give /c.xml. With no prefix the
		// generated id stays and the attribute holds an empty string.
		if (mRelativeVPathPrefix != null) {
			// replace the file path, with the relative vpath
			relativeVpath = StringUtil.replaceFirst(fileVpath, mRelativeVPathPrefix, "");
			// set the new relative vpath as the id
			node.setId( relativeVpath );
		}
		
		// always add the relative vpath as an attribute
		node.getAttributes().put(RELATIVE_VPATH_KEY, relativeVpath);
		
		// strip the extension from the displayed name
        String name = node.getText();
        // Only the last extension is removed: "rule.v1.xml" becomes "rule.v1". A name without a
        // dot is left as is, and ".hidden" becomes empty.
        if (name.lastIndexOf(".")!=-1) {
            node.setText(name.substring(0, name.lastIndexOf(".")));
        }

	}

	/**
	 * @return the relativeVPathPrefix
	 */
	public String getRelativeVPathPrefix() {
		return mRelativeVPathPrefix;
	}

	/**
	 * @param relativeVPathPrefix the relativeVPathPrefix to set
	 */
	public void setRelativeVPathPrefix(String relativeVPathPrefix) {
		this.mRelativeVPathPrefix = relativeVPathPrefix;
	}

}
