package com.melvaza.livesite.model.nodetree;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A "node" is a single node within a nodetree. It describes the node's details
 * and whether other nodes may be placed inside it.
 */

public class NodeTreeNode implements Serializable {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Node name */
    protected String mName = "";

    /** Node description */
    protected String mDescription = "";

    /** Node resource key */
    protected String mResourceKey = "";

    /** Node enabled */
    protected boolean mEnabled = true;

    /** Enable movement into this node */
    protected boolean mAllowChildren = false;

    /**
     * getAllowChildren returns if allows to place children.
     * 
     * @return the mAllowChildren value
     */
    public boolean getAllowChildren() {
        // Defaults to false, so a fresh node accepts no children until this is set.
        return this.mAllowChildren;
    }

    /**
     * Set allow children.
     * 
     * @param allowChildren
     *            the allowChildren value to set
     */
    public void setAllowChildren(final boolean allowChildren) {
        this.mAllowChildren = allowChildren;
    }

    /**
     * Get node description.
     * 
     * @return the mDescription value
     */
    public String getDescription() {
        return this.mDescription;
    }

    /**
     * Set node description.
     * 
     * @param description
     *            the description value to set
     */
    public void setDescription(final String description) {
        this.mDescription = description;
    }

    /**
     * Get node name.
     * 
     * @return the mName value
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Set node name.
     * 
     * @param name
     *            the name value to set
     */
    public void setName(final String name) {
        // Strings start empty rather than null, but the setters store whatever is passed, null
        // included.
        this.mName = name;
    }

    /**
     * Get node resource key.
     * 
     * @return the mResourceKey value
     */
    public String getResourceKey() {
        return this.mResourceKey;
    }

    /**
     * Set node resource key.
     * 
     * @param resourceKey
     *            the resource key value to set
     */
    public void setResourceKey(final String resourceKey) {
        this.mResourceKey = resourceKey;
    }

    /** Override <code>toString</code> */
    @Override
    public String toString() {
        // Lists every field; a new field must be appended here to appear in log output.
        return new ToStringBuilder(this).append("mAllowChildren", mAllowChildren).append("mDescription", mDescription).append("mName", mName)
                .append("mResourceKey", mResourceKey).append("mEnabled", mEnabled).toString();
    }

    /**
     * Get node enabled.
     * 
     * @return the mEnabled value
     */
    public boolean getEnabled() {
        // Defaults to true.
        return mEnabled;
    }

    /**
     * Set node enabled.
     * 
     * @param enabled
     *            the mEnabled value to set
     */
    public void setEnabled(final boolean enabled) {
        this.mEnabled = enabled;
    }

}
