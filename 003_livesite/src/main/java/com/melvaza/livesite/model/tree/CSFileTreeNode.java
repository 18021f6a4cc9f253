package com.melvaza.livesite.model.tree;

import com.melvaza.livesite.json.JsonConfig;

/**
 * Tree node for a repository file. The vpath is stored in the attributes map so it appears in JSON
 * through attributes.* as well as vpath.
 */
public class CSFileTreeNode extends BaseTreeNode {
	
	public static final String VPATH_KEY = "vpath";
	
	/**
	 * Actual VPath for the underlying file
	 */
	protected String mVpath;
	
	public CSFileTreeNode() {
		super();
	}

	public String getVpath() {
		// Reads the map, not mVpath, so after setAttributes replaces the map this returns null
		// until setVpath is called again.
		return (String)mAttributes.get(VPATH_KEY);
	}

	public void setVpath(String value) {
		this.mAttributes.put(VPATH_KEY, value);
		this.mVpath = value;
	}
	
	/**
	 * Allows the generated ID to be replaced.
	 *
	 */
	@Override
	public void setId(String id) {
		// Unlike the base node, the generated id can be replaced, for example by a relative vpath.
		this.mId = id;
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
    	JsonConfig config = BaseTreeNode.getBaseJsonConfig();
    	config.allow("vpath");
    	
    	return config;
    }

}
