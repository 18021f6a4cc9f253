package com.melvaza.livesite.model.tree;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.livesite.system.RulesFileType;

/**
 * <code>ContentRulesNodeBuilder</code> is the node builder for transforming CSFiles for
 * content rules into the model format for the tree and also adds the rule name.
 *
 */
public class ContentRulesNodeBuilder extends CSFileTreeNodeBuilder {
	
	public static final String RULE_NAME = "ruleName";
	
	/**
	 * Default constructor
	 */
	public ContentRulesNodeBuilder() {
		super();
	}
	
	/**
	 * Converts the file node into a tree node
	 * @param file
	 * @param node
	 */
	@Override
	public void convert(CSFile file, CSFileTreeNode node) throws Exception {
		
		// Must follow the base conversion, because the rule name is derived from the vpath it
		// sets.
		super.convert(file, node);
		String ruleName = RulesFileType.RULE.getRuleName(node.getVpath());
		// Kept in the attributes map so it is carried in JSON through attributes.*.
		node.getAttributes().put(RULE_NAME, ruleName);
	}

}
