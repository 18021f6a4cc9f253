/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.oddeploy;

import com.melvaza.opendeploy.web.service.common.CSKeyValuePair;

/** What to deploy: the deployment (configuration) name, its parameters and how. */
public class CSStartDeploymentParm {

    private boolean mSimulate;
    private boolean mAsynchronous;
    private Object mExternalTaskID;
    private String mDeploymentName;
    private String mDeploymentInstance;
    private CSKeyValuePair[] mKeyValuePairs = new CSKeyValuePair[0];
    private Object mLogLevel;

    public boolean isSimulate() { return mSimulate; }
    public void setSimulate(boolean simulate) { mSimulate = simulate; }
    public boolean isAsynchronous() { return mAsynchronous; }
    public void setAsynchronous(boolean asynchronous) { mAsynchronous = asynchronous; }
    public Object getExternalTaskID() { return mExternalTaskID; }
    public void setExternalTaskID(Object externalTaskID) { mExternalTaskID = externalTaskID; }
    public String getDeploymentName() { return mDeploymentName; }
    public void setDeploymentName(String deploymentName) { mDeploymentName = deploymentName; }
    public String getDeploymentInstance() { return mDeploymentInstance; }
    public void setDeploymentInstance(String deploymentInstance) { mDeploymentInstance = deploymentInstance; }
    public CSKeyValuePair[] getKeyValuePairs() { return mKeyValuePairs; }
    public void setKeyValuePairs(CSKeyValuePair[] keyValuePairs) { mKeyValuePairs = keyValuePairs; }
    public Object getLogLevel() { return mLogLevel; }
    public void setLogLevel(Object logLevel) { mLogLevel = logLevel; }
}
