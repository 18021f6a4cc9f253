package com.melvaza.livesite.taxonomy.deployment;

import com.melvaza.livesite.deployment.model.AbstractExecutableDeployment;
import com.melvaza.livesite.model.taxonomy.NodeType;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deployment that carries the node types to be added to one target environment.
 */
public class NodeTypeDeployment extends AbstractExecutableDeployment
{

    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The <code>Log</code> object for this class.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * The collection of node type objects to be deployed/synchronized.
     */
    private Collection<NodeType> mNodeTypes;

    /**
     * Constructs a new deployment with a collection of node type objects.
     * @param types
     */
    protected NodeTypeDeployment(Collection<NodeType> types)
    {
        // Holds the caller's collection itself. Deployments built by create from the same
        // collection share it.
        mNodeTypes = types;
    }

    public Collection<NodeType> getNodeTypes()
    {
        return mNodeTypes;
    }

    public void setNodeTypes(Collection<NodeType> types)
    {
        mNodeTypes = types;
    }

    /**
     * Entry point for building deployments, since the constructor is protected.
     */
    public static NodeTypeDeployment create(Collection<NodeType> types, String targetEnvironment)
    {
        NodeTypeDeployment deployment = new NodeTypeDeployment(types);
        deployment.setTargetEnvironment(targetEnvironment);
        return deployment;
    }

}
