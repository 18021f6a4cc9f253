/*
 * A mutable deployment that can be run through the service adapter it exposes.
 */
package com.melvaza.livesite.deployment.model;

import com.melvaza.livesite.common.service.ServiceResponse;
import com.melvaza.livesite.deployment.DeploymentServiceAdapter;

public interface ExecutableDeployment extends MutableDeployment 
{
    DeploymentServiceAdapter getServiceAdapter();
    
    ServiceResponse execute();
}
