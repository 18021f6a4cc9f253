package com.melvaza.livesite.opendeploy.impl;

import com.melvaza.livesite.deployment.AbstractDeploymentDescriptor;
import com.melvaza.livesite.opendeploy.model.DataDeployment;

import java.util.ArrayList;
import java.util.List;

/**
 * Descriptor for DataDeployment objects. Its target node list limits which context nodes get a
 * deployment.
 */
public class DataDeploymentDescriptor extends AbstractDeploymentDescriptor {
    /** Serial version UID. */
    private static final long serialVersionUID = 1L;


    /** List of target nodes to use for deployments. */
    protected List<String> mTargetNodes;


    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.deployment.AbstractDeploymentDescriptor#getDeploymentClass()
     */
    @Override
    public Class getDeploymentClass() {
        return DataDeployment.class;
    }


    /**
     * Constructor.
     */
    public DataDeploymentDescriptor() {
        // An empty list places no limit: buildDeployments then deploys to every target node in the
        // context.
        mTargetNodes = new ArrayList<String>();
    }


    /**
     * Constructor.
     * @param name
     */
    public DataDeploymentDescriptor(String name) {
        super(name);
        mTargetNodes = new ArrayList<String>();
    }


    /**
     * Get the list of taget nodes assigned to this descriptor.
     * @return
     */
    public List<String> getTargetNodes() {
        return mTargetNodes;
    }


    /**
     * Set the list of target nodes assigned to this descriptor.
     */
    public void setTargetNodes(List<String> nodes) {
        // The given list is stored by reference. Null is replaced by an empty list, meaning "all
        // nodes".
        if (nodes != null) {
            mTargetNodes = nodes;
        } else {
            mTargetNodes = new ArrayList<String>();
        }
    }

}
