package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.model.nodetree.NodeTreeOperation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This class hosts classes defining the five kinds of operations applied to a site map document.
 * The operations themselves cannot be executed directly through this class.
 */
public class SiteMapOperation extends NodeTreeOperation {
    /**
     * ids of nodes that became broken.
     */
    protected final Set mBrokenNodeIds = new HashSet();

    /**
     * Skeleton of all other classes.
     */
    protected SiteMapOperation() {

    }

    /**
     * sub-class must extend this method.
     */
    @Override
    public void execute() {
        // None of the nested operation classes override this method, so calling execute on any of
        // them throws. They only carry the operation's parameters.
        throw new UnsupportedOperationException(getClass().getName() + " can not be executed directly.");
    }

    /**
     * Create new nodes.
     */
    public static class Create extends SiteMapOperation {
        /**
         * 
         * @param details node details
         * @param targetId target id
         * @param position create position
         */
        public Create(final SiteMapNode details, final String targetId, final int position) {
            // Create leaves mSourceId unset; the new node's data comes from details.
            this.mDetails = details;
            this.mTargetId = targetId;
            this.mPosition = position;
        }
    }

    /**
     * Move one node to another position in the site map document.
     */
    public static class Move extends SiteMapOperation {
        /**
         * 
         * @param sourceId source id
         * @param targetId target id
         * @param position create position
         */
        public Move(final String sourceId, final String targetId, final int position) {
            // Move and Copy fill the same three fields, so only the class tells them apart.
            this.mSourceId = sourceId;
            this.mTargetId = targetId;
            this.mPosition = position;
        }
    }

    /**
     * Copy one node into others in site map document.
     */
    public static class Copy extends SiteMapOperation {
        /**
         * 
         * @param sourceId source id
         * @param targetId target id
         * @param position create position
         */
        public Copy(final String sourceId, final String targetId, final int position) {
            this.mSourceId = sourceId;
            this.mTargetId = targetId;
            this.mPosition = position;
        }
    }

    /**
     * Delete one node and its children(if has) from site map document.
     */
    public static class Delete extends SiteMapOperation {
        /**
         * 
         * @param targetId target id
         */
        public Delete(final String targetId) {
            // Only the target id is set; mPosition and mSourceId keep their inherited defaults.
            this.mTargetId = targetId;
        }
    }

    /**
     * The Class Update.
     */
    public static class Update extends SiteMapOperation {
        /**
         * Instantiates a new update.
         * 
         * @param details the details
         * @param targetId the target id
         */
        public Update(final SiteMapNode details, final String targetId) {
            // Update takes no position, so mPosition keeps its inherited default.
            this.mDetails = details;
            this.mTargetId = targetId;
        }
    }

    /**
     * getter for all broken nodes.
     * 
     * @return set of broken node ids
     */
    public Set getBrokenNodeIds() {
        // Returns the live set, not a copy, and it starts empty. It is a raw Set, so element types
        // are not checked.
        return this.mBrokenNodeIds;
    }

    /**
     * 
     * @return operation string.
     */
    @Override
    public String toString() {
        // mBrokenNodeIds is not included in this output.
        return new ToStringBuilder(this).append("mSourceId", this.mSourceId).append("mTargetId", this.mTargetId)
                .append("mPosition", this.mPosition).append("mNewNodeId", this.mNewNodeId)
                .append("mDetails", this.mDetails).append("mTouchedParentNodeIds", this.mTouchedParentNodeIds)
                .toString();
    }
}
