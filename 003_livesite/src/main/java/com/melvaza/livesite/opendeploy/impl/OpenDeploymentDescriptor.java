package com.melvaza.livesite.opendeploy.impl;

import com.melvaza.livesite.deployment.AbstractDeploymentDescriptor;
import com.melvaza.livesite.opendeploy.model.OpenDeployment;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents Open Deployment operations which deploy content to the live environment.
 *
 */
public class OpenDeploymentDescriptor extends AbstractDeploymentDescriptor {
    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** The directory that content should be copied to. */
    private String mTargetDirectory;


    /** List of target nodes to use for deployments. */
    protected List<String> mTargetNodes;


    /**
     * Constructor.
     */
    public OpenDeploymentDescriptor() {
        // Starts empty, so getTargetNodes does not return null for objects built with this
        // constructor.
        mTargetNodes = new ArrayList<String>();
    }


    /**
     * Constructor.
     * @param name
     */
    public OpenDeploymentDescriptor(String name) {
        super(name);
        mTargetNodes = new ArrayList<String>();
    }


    /**
     * Get the target directory for this descriptor.
     * @return
     */
    public String getTargetDirectory() {
        return mTargetDirectory;
    }


    /**
     * Set the target directory for this descriptor.
     * @param directory
     */
    public void setTargetDirectory(String directory) {
        // Stored as given; no check is made on the path.
        mTargetDirectory = directory;
    }


    /**
     * Get the list of target nodes assigned to this descriptor.
     * @return
     */
    public List<String> getTargetNodes() {
        return mTargetNodes;
    }


    /**
     * Set the list of target nodes assigned to this descriptor.
     */
    public void setTargetNodes(List<String> nodes) {
        // A non-null list is kept by reference, so later changes by the caller are seen here. Null
        // becomes an empty list.
        if (nodes != null) {
            mTargetNodes = nodes;
        } else {
            mTargetNodes = new ArrayList<String>();
        }
    }


    /*
     * (non-Javadoc)
     * @see com.melvaza.livesite.deployment.DeploymentDescriptor#getDeploymentClass()
     */
    @Override
    public Class getDeploymentClass() {
        // Adapters decide whether they can process this descriptor by checking this class.
        return OpenDeployment.class;
    }


}
