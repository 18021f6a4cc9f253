package com.melvaza.livesite.model.nodetree;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * One loaded node tree: display label, vpath of its XML, root node id and the user's permission
 * flags.
 */
public class NodeTreeRoot {

    /**
     * Display label; null when built with the no-argument constructor and never set.
     */
    protected String mLabel;

    /**
     * Path of the nodetree XML file.
     */
    protected String mVpath;

    /**
     * Identifier of the root node.
     */
    protected String mNodeId;

    /**
     * All four flags default to false, so each permission must be granted explicitly.
     */
    protected boolean mIsReadOnly = false;

    protected boolean mIsAutoLoaded = false;

    protected boolean mCanSubmit = false;

    protected boolean mCanEditContentRule = false;

    /**
     * Leaves label, vpath and node id null.
     */
    public NodeTreeRoot() {

    }

    /**
     * The permission flags keep their false defaults.
     */
    public NodeTreeRoot(final String label, final String vpath, final String nodeId) {
        this.mLabel = label;
        this.mVpath = vpath;
        this.mNodeId = nodeId;
    }

    /**
     * Is this node tree auto loaded.
     * 
     * @return true or false
     */
    public boolean getIsAutoLoaded() {
        return mIsAutoLoaded;
    }

    /**
     * Sets is this node tree auto loaded.
     * 
     * @param isAutoLoaded
     *            true or false
     */
    public void setIsAutoLoaded(final boolean isAutoLoaded) {
        this.mIsAutoLoaded = isAutoLoaded;
    }

    /**
     * Is this node tree read only.
     * 
     * @return true or false
     */
    public boolean getIsReadOnly() {
        return this.mIsReadOnly;
    }

    /**
     * Sets is this node tree read only.
     * 
     * @param isReadOnly
     *            true or false
     */
    public void setIsReadOnly(final boolean isReadOnly) {
        this.mIsReadOnly = isReadOnly;
    }

    /**
     * Gets the label.
     * 
     * @return label
     */
    public String getLabel() {
        return this.mLabel;
    }

    /**
     * Sets the label.
     * 
     * @param label
     *            label
     */
    public void setLabel(final String label) {
        this.mLabel = label;
    }

    /**
     * Gets the node id.
     * 
     * @return node id
     */
    public String getNodeId() {
        return this.mNodeId;
    }

    /**
     * Sets the node id.
     * 
     * @param nodeId
     *            node id
     */
    public void setNodeId(final String nodeId) {
        this.mNodeId = nodeId;
    }

    /**
     * Gets the vpath to the nodetree XML.
     * 
     * @return vpath
     */
    public String getVpath() {
        return this.mVpath;
    }

    /**
     * Sets the vpath to the nodetree XML.
     * 
     * @param vpath
     *            vpath to the nodetree XML
     */
    public void setVpath(final String vpath) {
        this.mVpath = vpath;
    }

    /**
     * Can user submit this node tree.
     * 
     * @return true or false
     */
    public boolean getCanSubmit() {
        return mCanSubmit;
    }

    /**
     * Sets can user submit this node tree.
     * 
     * @param canSubmit
     *            true or false
     */
    public void setCanSubmit(final boolean canSubmit) {
        this.mCanSubmit = canSubmit;
    }

    /**
     * Can the user change which Content Rule is set.
     * 
     * @return true or false
     */
    public boolean getCanEditContentRule() {
        return mCanEditContentRule;
    }

    /**
     * Sets if the user can change which Content Rule is set.
     * 
     * @param canEditContentRule
     *            true or false
     */
    public void setCanEditContentRule(final boolean canEditContentRule) {
        this.mCanEditContentRule = canEditContentRule;
    }

    /** Override <code>toString</code> */
    @Override
    public String toString() {
        // Prints every field; a new field must be added here to appear in log output.
        return new ToStringBuilder(this)
                .append("mLabel", mLabel)
                .append("mVpath", mVpath)
                .append("mNodeId", mNodeId)
                .append("mIsReadOnly", mIsReadOnly)
                .append("mIsAutoLoaded", mIsAutoLoaded)
                .append("mCanSubmit", mCanSubmit)
                .append("mCanEditContentRule", mCanEditContentRule)
                .toString();
    }

}
