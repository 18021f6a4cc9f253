package com.melvaza.livesite.deployment.model;

import java.util.List;

public interface DeploymentAuditor extends DeploymentAudit
{
    /**
     * Replaces any entry with the same name under the deployment's target environment.
     */
    void audit(Deployment deployment);

    void audit(List<Deployment> deployments);
    
    /**
     * Removes all of the Deployments from the specified target node from 
     * the audit.  Returns all of the Deployments removed.
     * @param targetNode the target node from which to remove Deployments
     * @return all of the Deployments removed
     */
    List<Deployment> removeDeployments(String targetNode);

    /**
     * Persists the audit to its file.
     */
    void save();
}
