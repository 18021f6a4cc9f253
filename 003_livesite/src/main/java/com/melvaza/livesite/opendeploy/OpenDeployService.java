package com.melvaza.livesite.opendeploy;

import com.melvaza.livesite.common.service.Service;
import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentDescriptor;
import com.melvaza.livesite.deployment.model.Deployment;

import java.util.Collection;
import java.util.List;

/**
 * This interface defines the OpenDeploy services provided to other parts of the livesite application. This allows
 * clients to interact with a deployment service to deploy files to the live environment.
 */
public interface OpenDeployService extends Service {


    /**
     * Get free text describing the deployment service.
     * Implemenations should provide a description of the service. For example, if they
     * communitcate with a remote server, they should provide the DNS name or IP address of the server.
     */
    String getServiceDescription();


    /**
     * Start multiple deployments.
     * One service response is returned for each deployment. The status code for each response
     * should indicate the status of the deployment.
     *
     * @param deployments deployment data
     * @return a collection of service responses, one for each deployment.
     */
    Collection<ServiceResponse> startDeployments(
            Collection<Deployment> deployments);

    /**
     * Start a single deployment.
     *
     * @param deployment deployment data
     * @return the result of the request to perform the deployment.
     *         A status code of 2 indicates an error.
     */
    ServiceResponse startDeployment(Deployment deployment);

    /**
     * Lists the deployment descriptors available from this service. Each descriptor's
     * getDeploymentClass names the Deployment type it produces, which adapters use to decide
     * whether they can process it.
     */
    public List<DeploymentDescriptor> getDeploymentDescriptors();

}
