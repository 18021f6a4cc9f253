package com.melvaza.livesite.model.nodetree;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.dom4j.Element;

/**
 * Container object describing a change to a node tree.
 */

public abstract class NodeTreeOperation {

    /** Node will be placed before the target node */
    public static final int POSITION_BEFORE = 0;

    /** Node will be placed after the target node */
    public static final int POSITION_AFTER = 1;

    /** Node will be placed inside the target node */
    public static final int POSITION_INSIDE = 2;

    /** Source node identifier */
    protected String mSourceId = null;

    /** Target node identifier */
    protected String mTargetId = null;

    /** Newly created node identifier */
    protected String mNewNodeId = null;

    /**
     * Placement of the resulting node in relation to the target node. See
     * POSITION_BEFORE etc.
     */
    protected int mPosition = POSITION_INSIDE;

    /** Details of the node being created or updated */
    protected NodeTreeNode mDetails = null;

    /**
     * List of parent node identifiers on which the operation was carried out
     * whose GUI may need updating
     */
    protected final List mTouchedParentNodeIds = new ArrayList();

    /** Flag telling that duplicate aliases were removed from the tree */
    protected boolean mDuplicateAliasesRemoved = false;

    /** Modification timestamp for the nodetree */
    protected String mTimestamp = null;

    /** Constructor restricted to subclasses */
    protected NodeTreeOperation() {
    }

    /** Commit this operation to the nodetree */
    public abstract void execute();

    /**
     * Get source identifier.
     * 
     * @return source identifier
     */
    public String getSourceId() {
        return this.mSourceId;
    }

    /**
     * Set source identifier.
     * 
     * @param targetId
     *            source identifier to set
     */
    public void setSourceId(final String targetId) {
        this.mSourceId = targetId;
    }

    /**
     * Get target identifier.
     * 
     * @return target identifier
     */
    public String getTargetId() {
        return this.mTargetId;
    }

    /**
     * Set target identifier.
     * 
     * @param targetId
     *            target identifier to set
     */
    public void setTargetId(final String targetId) {
        this.mTargetId = targetId;
    }

    /**
     * List of parent node identifiers on which the operation was carried out
     * whose GUI may need updating.
     * 
     * @return touched parent node identifiers.
     */
    public List getTouchedParentNodeIds() {
        // The live list is returned, so callers see entries added by execute() and their own
        // changes alter this operation.
        return this.mTouchedParentNodeIds;
    }

    /**
     * Get new node identifier.
     * 
     * @return new node identifier
     */
    public String getNewNodeId() {
        return this.mNewNodeId;
    }

    /**
     * Set new node identifier.
     * 
     * @param newNodeId
     *            the node identifier to set
     */
    public void setNewNodeId(final String newNodeId) {
        this.mNewNodeId = newNodeId;
    }

    /**
     * Get the position: before, after or inside of the target.
     * 
     * @return position value
     * @see #POSITION_BEFORE
     * @see #POSITION_AFTER
     * @see #POSITION_INSIDE
     */
    public int getPosition() {
        return this.mPosition;
    }

    /**
     * Set the position - before, after or inside of the target.
     * 
     * @param position
     *            the position value to set
     * @see #POSITION_BEFORE
     * @see #POSITION_AFTER
     * @see #POSITION_INSIDE
     */
    public void setPosition(final int position) {
        // No range check. NodePlacement adds BEFORE and AFTER to the target's index, so they must
        // stay 0 and 1.
        this.mPosition = position;
    }

    /**
     * Get node details.
     * 
     * @return the mDetails value
     */
    public NodeTreeNode getDetails() {
        return this.mDetails;
    }

    /**
     * Set the node details.
     * 
     * @param details
     *            the details value to set
     */
    public void setDetails(final NodeTreeNode details) {
        this.mDetails = details;
    }

    /**
     * Get modification timestamp. It is created by newTimestamp() on first
     * use and kept afterwards, unless overridden with setTimestamp().
     * 
     * @return timestamp
     */
    public String getTimestamp() {
        // Created once and then reused, so every attribute written by one operation carries the
        // same value.
        if (mTimestamp == null) {
            mTimestamp = newTimestamp();
        }
        return mTimestamp;
    }

    /**
     * Create new modification timestamp. This defaults to the current time in
     * ms.
     * 
     * @return new timestamp
     */
    protected String newTimestamp() {
        // Subclasses may override; NodeTreeXmlOperation delegates to its enclosing tree.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Override timestamp.
     * 
     * @param timestamp
     *            new timestamp
     */
    public void setTimestamp(final String timestamp) {
        // Passing null makes the next getTimestamp() generate a fresh value.
        mTimestamp = timestamp;
    }

    /**
     * Apply modification timestamp to the element.
     * 
     * @param element
     *            node being modified
     * @param isNew
     *            true if the node is being created, false if being updated
     */
    protected void applyTimestamp(final Element element, final boolean isNew) {
        final String timestamp = getTimestamp();
        if (isNew) {
            // Only new nodes get a creation date; updates and moves keep the existing one.
            element.addAttribute("creation-date", timestamp);
        }
        // addAttribute replaces any earlier value.
        element.addAttribute("last-modified-date", timestamp);
    }

    /**
     * Determine if duplicate aliases have been truncated
     * 
     * @return true if duplicate aliases truncated
     */
    public boolean hasDuplicateAliasesRemoved() {
        // None of the NodeTreeXml operations set this flag.
        return mDuplicateAliasesRemoved;
    }

    /**
     * Set duplicate alias truncation flag
     * 
     * @param duplicateAliasesRemoved
     *            flag
     */
    public void setDuplicateAliasesRemoved(final boolean duplicateAliasesRemoved) {
        mDuplicateAliasesRemoved = duplicateAliasesRemoved;
    }

    /**
     * What this object looks like.
     * 
     * @return string
     */
    @Override
    public String toString() {
        // The timestamp is not included in this output.
        return new ToStringBuilder(this).append("mSourceId", mSourceId).append("mTargetId", mTargetId).append("mPosition", mPosition)
                .append("mNewNodeId", mNewNodeId).append("mDetails", mDetails).append("mTouchedParentNodeIds", mTouchedParentNodeIds)
                .append("mDuplicateAliasesRemoved", mDuplicateAliasesRemoved).toString();
    }

}
