package com.melvaza.livesite.common.web.service;

import com.melvaza.livesite.common.service.ServiceResponse;

/**
 * Container for a web service response.
 */
public interface WebServiceResponse
    extends ServiceResponse
{

}
