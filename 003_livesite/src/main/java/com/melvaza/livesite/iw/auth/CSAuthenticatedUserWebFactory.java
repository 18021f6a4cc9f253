/*
 * Hands out the CSClient of the user behind the current HTTP request by asking an injected
 * ContextFactory for that request's context. The factory must be set before getClient is called,
 * and it must yield a CSClientContext.
 */
package com.melvaza.livesite.iw.auth;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.common.cssdk.factory.CSWebFactory;
import com.melvaza.livesite.iw.context.ContextFactory;
import com.melvaza.ui.teamsite.auth.CSClientContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Spring bean factory implementation for retrieving the CSClient of the 
 * currently logged-in user. 
 */
public class CSAuthenticatedUserWebFactory implements CSWebFactory
{
    /**
     * Logger
     */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * Set by injection through setContextFactory and null until then, so getClient cannot run
	 * before it is set.
	 */
	private ContextFactory mContextFactory;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CSClient getClient(HttpServletRequest request, HttpServletResponse response) 
	{ 
		// The cast throws ClassCastException if the configured factory returns any other kind of
		// context.
		CSClientContext context = (CSClientContext)getContextFactory().getInstance(request, response);
		if(mLogger.isDebugEnabled())
			mLogger.debug("getClient: successfully retrieved CSClientContext from request for user: "+context.getUserName());
		return context.getCSClient();
	}
	
	/**
	 * @return the contextFactory
	 */
	public ContextFactory getContextFactory() 
	{
		return mContextFactory;
	}

	/**
	 * @param contextFactory the contextFactory to set
	 */
	public void setContextFactory(ContextFactory contextFactory) 
	{
		mContextFactory = contextFactory;
	}
}
