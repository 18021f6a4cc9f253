package com.melvaza.livesite.taxonomy.deployment;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.deployment.AbstractDeploymentServiceAdapter;
import com.melvaza.livesite.deployment.DeploymentContext;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.impl.BaseDeploymentServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.taxonomy.NodeType;
import com.melvaza.livesite.util.NodeHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Builds one node type deployment per target node from the taxonomy file. On execution it adds the
 * node types missing from that target's data store.
 */
public class NodeTypeDeploymentServiceAdapter extends AbstractDeploymentServiceAdapter
{

    /**
     * The <code>Log</code> object for this class.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * The DAO factory used by this deployment strategy.
     */
    private DataAccessObjectFactory mDaoFactory;

    /**
     * {@inheritDoc}
     * <p/>
     * this default implementation supports processing <code>NodeTypeDeploymentDescriptor</code>s.
     */
    public boolean canProcess(DeploymentDescriptor desc)
    {
        // Uses exact class equality, so descriptors naming a subclass of NodeTypeDeployment are
        // not accepted.
        return (desc.getDeploymentClass().equals(NodeTypeDeployment.class));
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This implementation returns one deployment per target node, whose node types
     * represent the taxonomies found in the taxonomy file of the context.
     */
    public Collection<Deployment> buildDeployments(DeploymentContext context)
    {
        Collection<Deployment> deployments = new HashSet<Deployment>();
        Collection<NodeType> types = buildNodeTypes(context);
        // Only the first descriptor is used. An empty descriptor collection throws
        // NoSuchElementException.
        NodeTypeDeploymentDescriptor desc =
            (NodeTypeDeploymentDescriptor)context.getDescriptors().iterator().next();
        for (String node : context.getTargetNodes())
        {
            // Every deployment gets the same types collection instance.
            NodeTypeDeployment deployment = NodeTypeDeployment.create(types, node);
            deployment.setInstance(generateInstance(context));
            deployment.setServiceAdapter(this);
            deployment.setName(desc.getName());
            deployment.setDescriptor(desc);
            deployments.add(deployment);
        }
        return deployments;
    }

    /**
     * Returns a collection of node types found in the taxonomy file.
     *
     * @param context the deployment context
     * @return a collection of node types found in the taxonomy file
     */
    public Collection<NodeType> buildNodeTypes(DeploymentContext context)
    {
        // Taxonomies whose NodeType objects are equal collapse into one entry.
        Collection<NodeType> types = new HashSet<NodeType>();

        // Read the taxonomy configuration file
        CSSimpleFile taxonomyFile = (CSSimpleFile)context.getFiles().iterator().next();

        if (mLogger.isDebugEnabled())
        {
            mLogger.debug("buildNodeTypes: reading taxonomy file: " +
                          taxonomyFile.getVPath().getPathNoServer().toString());
        }

        try
        {

            org.dom4j.Document doc =
                Dom4jUtils.newDocument(NodeHelper.readFileData(taxonomyFile));
            // "//taxonomy" searches the whole document, not just below the root element.
            List elements = doc.getRootElement().selectNodes("//taxonomy");
            int count = elements.size();

            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("buildNodeTypes: found " + count + " taxonomies.");
            }

            // Build the node type for each taxonomy found and add to the collection.
            for (org.dom4j.Element element : (List<Element>)elements)
            {
                NodeType type = new NodeType();
                // A missing id attribute gives null. A missing label child gives an empty name.
                type.setId(element.attributeValue("id"));
                type.setName(element.valueOf("label"));
                types.add(type);
            }

            return types;
        }
        catch (CSException e)
        {
            // Only CSException is wrapped here. Other exceptions from reading or parsing propagate
            // unchanged.
            throw new RuntimeException("Error while communicating with TeamSite: " + e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}.
     * <p/>
     * NodeTypes that do not exist in the data store will be added.
     */
    public ServiceResponse execute(Deployment deployment)
    {
        NodeTypeDeployment nodeTypeDeployment = (NodeTypeDeployment)deployment;
        BaseDeploymentServiceResponse response = new BaseDeploymentServiceResponse();
        response.setDeployment(deployment);

        // Get the collection of new <code>NodeType</code> objects for which this deployment was intended.
        Collection<NodeType> newTypes = nodeTypeDeployment.getNodeTypes();

        // Find all of the node types already stored in the target environment.
        DataAccessObject dao = getDaoFactory().getInstance(NodeType.class,
                                                           deployment.getTargetEnvironment());
        // Read outside the try, so a failure here propagates instead of producing status 2.
        // contains decides existence through NodeType.equals.
        List existingTypes = dao.findAll();

        try
        {
            for (NodeType type : newTypes)
            {
                // If the type does not exist, add it to the data store.
                if (!existingTypes.contains(type))
                {
                    // Existing types are never updated or removed. Only missing ones are
                    // persisted.
                    dao.makePersistent(type);
                    if (mLogger.isDebugEnabled())
                    {
                        mLogger.debug("execute: added node type: " + type.toString() + ", to target environment: "
                                      + deployment.getTargetEnvironment());
                    }
                }
            }

            // node types successfully deployed
            response.setStatusCode(ServiceResponse.SUCCESS);
        }
        catch (RuntimeException re)
        {
            // Status 2 marks failure, with the message under "errors". Types persisted before the
            // exception are not undone by this method.
            response.setStatusCode(ServiceResponse.ERROR);
            response.setParameter("errors", re.getMessage());
            if (mLogger.isErrorEnabled())
            {
                mLogger.error("execute: caught exception while deploying node types, returning error response.", re);
            }
        }

        return response;
    }

    /**
     * Getter for the DAO factory used by this deployment strategy.
     *
     * @return the DAO factory used by this deployment strategy
     */
    public DataAccessObjectFactory getDaoFactory()
    {
        return mDaoFactory;
    }

    /**
     * Sets the DAO factory to use for this deployment strategy.
     *
     * @param factory the DAO factory
     */
    public void setDaoFactory(DataAccessObjectFactory factory)
    {
        // Must be set before execute, which uses the factory without a null check.
        mDaoFactory = factory;
    }

}
