/*
 * Mutable request bean for taxonomy tree operations: it carries the node being acted on (vpath,
 * node id, details), a batch of node ids, an id to exclude, a target node with a position relative
 * to it, and flags for auto-loading, taxonomy nodes, enabling and recursion. Every field has a
 * plain getter and setter with no checks, so values arrive exactly as bound.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseForm;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.nodetree.NodeTreeOperation;

public class TaxonomyForm  extends BaseForm {
	
	private static final long serialVersionUID = 1L;
	
	protected String mVpath;
	protected String mNodeId;
	protected boolean mIsAutoLoader = false;
	protected String mExcludeId;
	/**
	 * Starts as an empty array, not null, so a read before binding yields zero ids; setNodeIds may
	 * still store null.
	 */
	protected String[] mNodeIds = new String[0];
	protected String mTargetNodeId;
	/**
	 * Defaults to NodeTreeOperation.POSITION_INSIDE when no position is bound.
	 */
	protected int mPosition = NodeTreeOperation.POSITION_INSIDE;
	protected NodeTreeNode mNodeDetails = new NodeTreeNode();
	
	protected boolean mIsTaxonomyNode = false;
	protected boolean mEnable = false;
	protected boolean mRecursive = false;
	
	public String getNodeId() {
		return mNodeId;
	}
	public void setNodeId( String nodeId ) {
		this.mNodeId = nodeId;
	}
	public String getVpath() {
		return mVpath;
	}
	public void setVpath( String vpath ) {
		this.mVpath = vpath;
	}
	public String getTargetNodeId() {
		return mTargetNodeId;
	}
	public void setTargetNodeId( String targetNodeId ) {
		this.mTargetNodeId = targetNodeId;
	}
	public int getPosition() {
		return mPosition;
	}
	public void setPosition( int relationToTarget ) {
		this.mPosition = relationToTarget;
	}
	
	public NodeTreeNode getNodeDetails() {
		return mNodeDetails;
	}
	public void setNodeDetails( NodeTreeNode nodeDetails ) {
		this.mNodeDetails = nodeDetails;
	}
	public String[] getNodeIds() {
		return mNodeIds;
	}
	public void setNodeIds( String[] nodeIds ) {
		// Keeps the caller's array itself, not a copy, so later changes to it show through
		// getNodeIds.
		this.mNodeIds = nodeIds;
	}
	
	public boolean getIsTaxonomyNode() {
		return mIsTaxonomyNode;
	}
	public void setIsTaxonomyNode( boolean isTaxonomyNode ) {
		this.mIsTaxonomyNode = isTaxonomyNode;
	}
	public String getExcludeId() {
		return mExcludeId;
	}
	public void setExcludeId( String excludeId ) {
		this.mExcludeId = excludeId;
	}
	public boolean getIsAutoLoader() {
		return mIsAutoLoader;
	}
	public void setIsAutoLoader( boolean isAutoLoader ) {
		this.mIsAutoLoader = isAutoLoader;
	}
	public boolean getEnable() {
		return mEnable;
	}
	public void setEnable( boolean enable ) {
		this.mEnable = enable;
	}
	public boolean getRecursive() {
		return mRecursive;
	}
	public void setRecursive( boolean recursive ) {
		this.mRecursive = recursive;
	}

}
