/* Stand-in for the deployment server's web service client (a server that commands other machines), written from the project's callers. */
package com.melvaza.opendeploy.web.service.common;

/** A deployment parameter as key=value (backslashes in the value doubled). */
public class CSKeyValuePair {

    private String mKeyValuePair;

    public String getKeyValuePair() {
        return mKeyValuePair;
    }

    public void setKeyValuePair(String keyValuePair) {
        mKeyValuePair = keyValuePair;
    }
}
