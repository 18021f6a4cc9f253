package com.melvaza.livesite.taxonomy.deployment;

import com.melvaza.livesite.deployment.AbstractDeploymentDescriptor;

public class NodeTypeDeploymentDescriptor extends AbstractDeploymentDescriptor
{

    /**
     * Serial vesion id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     * <p/>
     * <p>This implementation returns the <code>NodeTypeDeployment</code> class.
     */
    public Class getDeploymentClass()
    {
        // canProcess in NodeTypeDeploymentServiceAdapter matches this class by equality, not by
        // subtype.
        return NodeTypeDeployment.class;
    }

}
