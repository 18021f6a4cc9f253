/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service;

public class CSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CSException(String message) {
        super(message);
    }
}
