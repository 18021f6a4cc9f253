package com.melvaza.livesite.deployment;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;

import java.util.Collection;

/**
 * This interface describes the base deployment service adapter. A service
 * adapter builds deployments from the files, descriptors and target nodes of
 * a DeploymentContext and executes them.
 */
public interface DeploymentServiceAdapter
{

   /**
    * Attempts to determine whether this service adapter is capable of
    * processing a deployment for the type of descriptor given.
    *
    * @param descriptor DeploymentDescriptor
    * @return true/false
    */
   boolean canProcess(DeploymentDescriptor descriptor);

   /**
    * Processes the deployment context given, creating deployments for
    * the descriptors contained within the context.
    *
    * If no deployments were created as a result of processing the context
    * given, then this method should return an empty collection.
    * Null should never be returned.
    *
    * @param context DeploymentContext
    * @return Deployments
    */
   Collection<Deployment> buildDeployments(DeploymentContext context);

   /**
    * Executes a deployment and returns a generic service response.
    *
    * @param deployment Deployment
    * @return ServiceResponse
    */
   ServiceResponse execute(final Deployment deployment);
}
