package com.melvaza.livesite.opendeploy.model;

import com.melvaza.livesite.deployment.model.ExecutableDeployment;

/**
 * Common interface for deployments delivered over OpenDeploy services.
 *
 */
public interface OpenDeployDeployment extends ExecutableDeployment {


    /**
     * Returns the external task ID, or -1 if none is set.
     * @return
     */
    public long getExternalTaskId();

    /**
     * Returns true for a simulation run, false for a "normal" execution.
     *
     * @return
     */
    public boolean isSimulation();

    /**
     * Returns true for an asynchronous deployment, false for synchronous.
     *
     * @return
     */
    public boolean isAsynchronous();
}
