/*
 * Describes one LSCS deployment: the deployment class it produces, the target nodes it is limited
 * to, the attribute processor that feeds its manifest, and the web root descriptor whose
 * deployments supply its commit config. Both constructors and the target-node setter leave the
 * node list non-null. The deployment adapter reads the node list to pick eligible nodes. It calls
 * the processor once per file while building a deployment.
 */
package com.melvaza.livesite.lscs.impl;

import com.melvaza.livesite.deployment.AbstractDeploymentDescriptor;
import com.melvaza.livesite.lscs.model.LSCSDeploymentImpl;
import com.melvaza.livesite.lscs.processor.AttributeProcessor;
import com.melvaza.livesite.opendeploy.impl.OpenDeploymentDescriptor;

import java.util.ArrayList;
import java.util.List;

public class LSCSDeploymentDescriptor extends AbstractDeploymentDescriptor
{
	
	public LSCSDeploymentDescriptor(){
		super();
		mTargetNodes = new ArrayList<String>();
	}
	public LSCSDeploymentDescriptor( String deploymentFile ){ 
		super( deploymentFile );
		mTargetNodes = new ArrayList<String>();
	}

	public Class getDeploymentClass()
	{
		// The adapter's canProcess accepts a descriptor only when this class is LSCSDeploymentImpl
		// or a subclass of it.
		return LSCSDeploymentImpl.class;
	}

	private static final long serialVersionUID = 1l;
	
	/** List of eligible target nodes for this deployment. */
	protected List<String> mTargetNodes;

	/**
	 * The adapter calls this per file during buildDeployment with no null check, so it must be set
	 * before deployments are built.
	 */
	private AttributeProcessor mEAProcessor;
	
	/**
	 * This single descriptor is handed to the web root adapter in a temporary context. The
	 * deployments that adapter returns fill the commit config file and the fileList/area
	 * parameters.
	 */
	private OpenDeploymentDescriptor mOdDescriptor;

	/**
	 * @return the mTargetNodes
	 */
	public List<String> getTargetNodes()
	{
		return mTargetNodes;
	}

	/**
	 * @param nodes the mTargetNodes to set
	 */
	public void setTargetNodes( List<String> nodes )
	{
		// A null list becomes an empty one, which the adapter reads as "every target node is
		// eligible". A non-null list is stored as given.
		if( nodes != null ){
		    mTargetNodes = nodes;
		}else{
			mTargetNodes = new ArrayList<String>();
		}
	}

	public void setEaProcessor(AttributeProcessor eaProcessor) {
		this.mEAProcessor = eaProcessor;
	}

	public AttributeProcessor getEaProcessor() {
		return mEAProcessor;
	}

	public void setOdDescriptor(OpenDeploymentDescriptor odDescriptor) {
		this.mOdDescriptor = odDescriptor;
	}

	public OpenDeploymentDescriptor getOdDescriptor() {
		return mOdDescriptor;
	}
}
