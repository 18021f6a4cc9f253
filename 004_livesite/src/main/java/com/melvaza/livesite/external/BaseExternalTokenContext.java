/*
 * Bundles the output writer, request context and token query map that a POJO token method receives
 * as its single ExternalTokenContext argument; the constructor stores the three references and
 * each getter returns its reference unchanged, with nothing copied or checked for null.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.runtime.RequestContext;

import java.io.PrintWriter;
import java.util.Map;

public class BaseExternalTokenContext implements ExternalTokenContext
{
	private RequestContext mRequestContext;
	private PrintWriter mPrintWriter;
    /**
     * Held by reference, so changes the caller makes to the map later show through getTokenQuery.
     */
    private Map mQuery;
	
	/**
	 * Constructor
	 *
	 * @param out
	 * @param requestContext
	 * @param query
	 */
	public BaseExternalTokenContext(
		PrintWriter out,
		RequestContext requestContext, Map query)
	{
		mRequestContext = requestContext;
        mQuery = query;
		mPrintWriter = out;
	}

	/**
	 * @see com.melvaza.livesite.external.ExternalTokenContext#getWriter()
	 */
	public PrintWriter getWriter()
	{
		return mPrintWriter;
	}

	/**
	 * @see com.melvaza.livesite.external.ExternalTokenContext#getRequestContext()
	 */
	public RequestContext getRequestContext()
	{
		return mRequestContext;
	}
    
    /**
     * @see com.melvaza.livesite.external.ExternalTokenContext#getTokenQuery()
     */
    public Map getTokenQuery()
    {
        return mQuery;
    }
}
