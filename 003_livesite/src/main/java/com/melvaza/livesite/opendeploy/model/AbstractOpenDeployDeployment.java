package com.melvaza.livesite.opendeploy.model;

import com.melvaza.livesite.deployment.model.AbstractExecutableDeployment;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for {@link OpenDeployDeployment} models.  Contains properties common to all OpenDeploy deployments.
 *
 */
public class AbstractOpenDeployDeployment extends AbstractExecutableDeployment implements OpenDeployDeployment {

    /**
     * Loggers are keyed by the runtime class, so log output carries the concrete subclass name.
     * mExternalTaskId starts at -1, and OpenDeployWebService sends any negative value as an empty
     * task ID. Both boolean flags default to false unless set.
     */
    private static final long serialVersionUID = 1L;

    /** Commons logging for subclasses */
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    /** If true, deployment will be executed in simulation mode */
    private boolean mSimulation;

    /** If true, deployment will be executed asynchronously */
    private boolean mAsynchronous;

    /** Optional external task ID passed to OpenDeploy; -1 means none */
    protected long mExternalTaskId = -1L;

    /**
     * @see OpenDeployDeployment#getExternalTaskId()
     */
    public long getExternalTaskId() { return mExternalTaskId; }

    /**
     * Sets the external task ID.
     */
    public void setExternalTaskId(long taskId) { mExternalTaskId = taskId; }

    /**
     * @see OpenDeployDeployment#isSimulation()
     */
    public boolean isSimulation() { return mSimulation; }

    /**
     * Sets the simulation flag.
     */
    public void setSimulation(boolean flag) { mSimulation = flag; }

    /**
     * @see OpenDeployDeployment#isAsynchronous()
     */
    public boolean isAsynchronous() { return mAsynchronous; }

    /**
     * Sets the asynchronous flag.
     */
    public void setAsynchronous(boolean flag) { mAsynchronous = flag; }
}
