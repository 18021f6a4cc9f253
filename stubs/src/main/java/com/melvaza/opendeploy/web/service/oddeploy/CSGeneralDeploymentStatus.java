/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.oddeploy;

public class CSGeneralDeploymentStatus {

    private final CSDeploymentStatus mStatus;
    private final long mElapsedTime;

    public CSGeneralDeploymentStatus(CSDeploymentStatus status, long elapsedTime) {
        mStatus = status;
        mElapsedTime = elapsedTime;
    }

    public CSDeploymentStatus getDeploymentStatus() { return mStatus; }
    public long getDeploymentElapsedTime() { return mElapsedTime; }
}
