/*
 * Read-only contract that adds the external task id and the simulation and asynchronous flags to
 * an executable deployment.
 */
package com.melvaza.livesite.lscs.model;

import com.melvaza.livesite.deployment.model.ExecutableDeployment;

interface LSCSDeployment extends ExecutableDeployment {
	public long getExternalTaskId();
	public boolean isSimulation();
	public boolean isAsynchronous();
}
