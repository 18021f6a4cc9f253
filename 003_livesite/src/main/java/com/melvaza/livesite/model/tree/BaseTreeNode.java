package com.melvaza.livesite.model.tree;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.json.JsonConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree node bean for JSON output. The allowed properties in getBaseJsonConfig follow the field
 * names without the m prefix.
 */
public class BaseTreeNode {
	
	/**
	 * Unique identifier
	 */
	protected String mId;
	
	/**
	 * Tree node label
	 */
	protected String mText;
	
	/**
	 * Description
	 */
	protected String mDescription;

	/**
	 * CSS classname that can be used for custom icons.
	 */
	protected String mIconCls;
	
	/**
	 * Whether the node can be expanded.
	 */
	protected boolean mExpandable;
	
	/**
	 * Expanded/collapsed state of the nodes within a parent node
	 */
	protected boolean mExpanded;
	
	/**
	 * Whether the node is a leaf.
	 */
	protected boolean mLeaf;
	
	/**
	 * Attributes map
	 */
	protected Map mAttributes;
	
	/**
	 * List of children
	 */
	protected List<? extends BaseTreeNode> mChildNodes;	
	
	/**
	 * Default Constructor
	 */
	public BaseTreeNode() {
		super();
		// Every node gets a fresh id at construction. setId below ignores its argument, so this id
		// stays unless a subclass overrides setId.
		mId = UniqueIDGenerator.newStringID36();
		// Attributes and children start empty, so the getters return null only after a setter is
		// passed null.
		mAttributes = new HashMap();
		mChildNodes = new ArrayList();
	}
	
	public String getIconCls() {
		return this.mIconCls;
	}

	public void setIconCls(String iconCls) {
		this.mIconCls = iconCls;
	}

	public boolean isExpandable() {
		return mExpandable;
	}

	public void setExpandable(boolean expandable) {
		this.mExpandable = expandable;
	}

	public String getId() {
		return mId;
	}
	
	/**
	 * since ID will be randomly generated, disabling
	 *
	 */
	public void setId(String id) {
	}
	
	public boolean isLeaf() {
		return mLeaf;
	}

	public void setLeaf(boolean leaf) {
		this.mLeaf = leaf;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public Map getAttributes() {
		return this.mAttributes;
	}

	public void setAttributes(Map attributes) {
		this.mAttributes = attributes;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setExpanded(boolean expanded) {
		this.mExpanded = expanded;
	}
	
	public List<? extends BaseTreeNode> getChildNodes() {
		return mChildNodes;
	}

	public void setChildNodes(List<? extends BaseTreeNode> childNodes) {
		this.mChildNodes = childNodes;
	}
	
	//-----------------------
	// UTILITY METHODS
	//-----------------------
	
	/**
	 * Returns the JSON Config necessary for handling data objects
	 * implementing this interface.
	 * 
	 * @return Json config
	 */
	public static JsonConfig getBaseJsonConfig() {
		// Lists the properties allowed into JSON. childNodes.* and attributes.* cover their nested
		// entries; subclasses add their own on top of this set.
		JsonConfig config = new JsonConfig();
		config.allow("id");
		config.allow("text");
		config.allow("description");
        config.allow("iconCls");
        config.allow("leaf");
        config.allow("expandable");
        config.allow("expanded");
        config.allow("childNodes.*");
        config.allow("attributes.*");
		
		return config;
	}

}
