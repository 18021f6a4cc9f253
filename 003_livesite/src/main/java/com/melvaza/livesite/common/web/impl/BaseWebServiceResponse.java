/*
 * Joins the base service response to the web response interface and adds no members.
 */
package com.melvaza.livesite.common.web.impl;

import com.melvaza.livesite.common.service.impl.BaseServiceResponse;
import com.melvaza.livesite.common.web.service.WebServiceResponse;

public class BaseWebServiceResponse extends BaseServiceResponse implements WebServiceResponse {

}
