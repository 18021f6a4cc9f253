/* Stand-in for the Optimost A/B-testing client (configuration), written from the project's callers. */
package com.melvaza.optimost;

/**
 * The service address (system property optimost.serviceUrl, default http://localhost:8103/optimost):
 * the stand-in writes it into the JavaScript it hands out; it keeps its data in the folder
 * optimost.root (default ${java.io.tmpdir}/livesite-optimost).
 */
public class Configuration {

    private String mServiceUrl = System.getProperty("optimost.serviceUrl", "http://localhost:8103/optimost");

    public String getServiceUrl() {
        return mServiceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        mServiceUrl = serviceUrl;
    }
}
