package com.melvaza.livesite.iw.context;

import com.melvaza.ui.base.context.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Interface allows for lookup of a UI-SDK context that matches 
 * a server-side request.
 */
public interface ContextFactory 
{
	/**
	 * Returns an instance of the UI-SDK context associated with the 
	 * specified servlet request and response. 
	 * @param request the request.
	 * @param response the response.
	 * @return an instance of the context that matches the request.
	 */
	public Context getInstance(HttpServletRequest request, HttpServletResponse response);
	
	/**
	 * Returns the class of context used for this factory.
	 * @return the class of the context.
	 */
	public Class getContextClass();
}
