/*
 * Describes site-map edits on top of NodeTreeOperation. Each nested class only fills the inherited
 * source, target, position and details fields through its constructor. execute itself throws, so
 * these objects describe an edit rather than carry it out. The broken-node set starts empty and is
 * handed out live through its getter.
 */
package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.model.nodetree.NodeTreeOperation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

public class SiteMapOperation extends NodeTreeOperation
{
    /**
     * Raw HashSet that nothing here adds to; getBrokenNodeIds returns this same instance, so
     * callers fill it.
     */
    protected final Set mBrokenNodeIds = new HashSet();

    /**
     * Protected, so only the nested subclasses and other subclasses can create instances.
     */
    protected SiteMapOperation()
    {
    }

    public void execute()
    {
        throw new UnsupportedOperationException( getClass().getName() + " can not be executed directly." );
    }

    /** * Convenience class for creation operations * */
    public static class Create extends SiteMapOperation
    {
        /**
         * Sets details, target and position but leaves the source unset.
         */
        public Create( SiteMapNode details, String targetId, int position )
        {
            mDetails = details;
            mTargetId = targetId;
            mPosition = position;
        }
    }

    /** * Convenience class for move operations * */
    public static class Move extends SiteMapOperation
    {
        /**
         * Move and Copy fill the same three fields and differ only in their class.
         */
        public Move( String sourceId, String targetId, int position )
        {
            mSourceId = sourceId;
            mTargetId = targetId;
            mPosition = position;
        }
    }

    /** * Convenience class for copy operations * */
    public static class Copy extends SiteMapOperation
    {
        public Copy( String sourceId, String targetId, int position )
        {
            mSourceId = sourceId;
            mTargetId = targetId;
            mPosition = position;
        }
    }

    /** * Convenience class for delete operations * */
    public static class Delete extends SiteMapOperation
    {
        /**
         * Only the target is set; position and source keep whatever defaults the base class gives
         * them.
         */
        public Delete( String targetId )
        {
            mTargetId = targetId;
        }
    }

    /** * Convenience class for update operations * */
    public static class Update extends SiteMapOperation
    {
        /**
         * Carries new details for an existing target and sets no position.
         */
        public Update( SiteMapNode details, String targetId )
        {
            mDetails = details;
            mTargetId = targetId;
        }
    }

    public Set getBrokenNodeIds()
    {
        return mBrokenNodeIds;
    }

    /**
     * Leaves out mBrokenNodeIds, so the output does not show broken nodes.
     */
    public String toString()
    {
        return new ToStringBuilder( (Object)this )
                .append( "mSourceId", mSourceId )
                .append( "mTargetId", mTargetId )
                .append( "mPosition", mPosition )
                .append( "mNewNodeId", mNewNodeId )
                .append( "mDetails", mDetails )
                .append( "mTouchedParentNodeIds", mTouchedParentNodeIds )
                .toString();
    }
}
