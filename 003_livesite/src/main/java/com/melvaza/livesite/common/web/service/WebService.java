package com.melvaza.livesite.common.web.service;

import com.melvaza.livesite.common.service.Service;

/**
 * Container for a few common web service methods.
 */
public interface WebService
    extends Service
{

    /**
     * These are the only accepted transport values. AbstractWebService compares them ignoring
     * case.
     */
    String HTTP_TRANSPORT = "http";
    String HTTPS_TRANSPORT = "https";

    String getHostName();

    int getPort();

    String getTransportType();

}
