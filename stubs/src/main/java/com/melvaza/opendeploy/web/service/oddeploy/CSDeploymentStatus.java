/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.oddeploy;

/** A status code (3 completed, 4 completed with errors, 5 failed) and its message. */
public class CSDeploymentStatus {

    private final int mCode;
    private final String mMessage;

    public CSDeploymentStatus(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getDeploymentStatusCode() { return mCode; }
    public String getDeploymentStatus() { return mMessage; }
}
