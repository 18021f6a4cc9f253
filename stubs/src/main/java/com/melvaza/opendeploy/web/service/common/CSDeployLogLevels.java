/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.common;

public enum CSDeployLogLevels {
    NORMAL, VERBOSE
}
