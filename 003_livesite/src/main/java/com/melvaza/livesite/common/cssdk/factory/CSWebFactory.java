package com.melvaza.livesite.common.cssdk.factory;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Factory for obtaining a CSClient in web clients.
 */

public interface CSWebFactory
{
	/**
	 * Return a client for the given request
	 * @param request
	 * @param response
	 * @return the client
	 * @throws CSException
	 */

	CSClient getClient(HttpServletRequest request, HttpServletResponse response)
			throws CSException;
}
