package com.melvaza.livesite.deployment;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.deployment.model.DeploymentAuditor;

import java.util.Collection;

/**
 * The generic deployment service interface, which processes deployment
 * operations over a set of files to a set of target nodes.
 */
public interface DeploymentService
{
   /**
    * Creates a new deployment context using the parameters provided.
    *
    * @param client CSClient instance
    * @return DeploymentContext
    */
   DeploymentContext newDeploymentContext(final CSClient client);

   /**
    * Invokes a deployment after building the appropriate deployments from
    * the files, target nodes and descriptors contained in the context
    * object.
    *
    * @param context DeploymentContext
    * @return DeploymentStatus
    */
   DeploymentStatus deployFiles(final DeploymentContext context);

   /**
    * Returns the collection of registered DeploymentServiceAdapters contained in the
    * service.
    *
    * @return Adapter
    */
   Collection<DeploymentServiceAdapter> getServiceAdapters();

   /**
    * Returns all deployment descriptors loaded by the service.
    *
    * @return DeploymentDescriptors
    */
   Collection<DeploymentDescriptor> getDeploymentDescriptors();

   /**
    * Returns the deployment history audit pertaining to the specific file
    * given.
    *
    * @param file CSSimpleFile
    * @return DeployAuditor
    */
   DeploymentAuditor getDeploymentAudit(final CSSimpleFile file);

   /**
    * Checks the status of a deployment.
    *
    * @param executionId Execution ID
    * @return DeploymentStatus
    */
   DeploymentStatus getDeploymentStatus(final String executionId);

   /**
    * Returns the count of active deployments running in the container.
    * @return Active deployment count
    */
   int getActiveDeploymentCount();

   /**
    * Returns the count of deployment executions in the container.
    * @return Execution count
    */
   long getDeploymentExecutionCount();

   /**
    * Returns the size of the deployment queue.
    * @return Queue size
    */
   int getDeploymentQueueSize();

   /**
    * Returns the size of the active deployment thread pool.
    * @return Pool size
    */
   int getPoolSize();

   /**
    * Removes any stray details left for the given context.
    * @param context DeploymentContext
    */
   public void clearMap(DeploymentContext context);
}
