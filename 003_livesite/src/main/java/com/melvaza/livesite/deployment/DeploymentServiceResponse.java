package com.melvaza.livesite.deployment;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.model.Deployment;

/**
 * Interface pertaining to the response of a deployment request to the
 * deployment service or a specific deployment service adapter.
 */
public interface DeploymentServiceResponse extends ServiceResponse
{

   /**
    * Returns the deployment which created the request for this
    * response.
    *
    * @return Deployment
    */
   Deployment getDeployment();

}
