package com.melvaza.livesite.external;

import com.melvaza.livesite.runtime.RequestContext;

import java.io.PrintWriter;
import java.util.Map;

/**
 * A base implementation of the {@link ExternalTokenContext} interface.
 * The {@link PrintWriter} is used to print the result to the servlet.
 * The {@link Map} of query parameters contains all of the tokens
 * content parameters found on the resource.
 * 
 */
public class BaseExternalTokenContext implements ExternalTokenContext
{

    /**
     * Request context for the live site request.
     */
    private RequestContext  mRequestContext;
    /**
     * We use the PrintWriter to return the result of the token.
     */
    private PrintWriter     mPrintWriter;
    /**
     * The map of query parameters found on the resource.
     */
    private Map      mQuery;
    
    /**
     * The writer comes first in the argument list. All three references are stored as given and
     * returned unchanged by the getters.
     */
    public BaseExternalTokenContext(PrintWriter printWriter, RequestContext context, Map query)
    {
        mRequestContext = context;
        mQuery = query;
        mPrintWriter = printWriter;
    }
    
    /**
     * The PrintWriter is used to return the result of the token.
     */
    public PrintWriter getWriter()
    {
        return mPrintWriter;
    }

    
    /**
     * Get the reqest context used by LiveSite
     */
    public RequestContext getRequestContext()
    {
        return mRequestContext;
    }

    /**
     * The map of query parameters found on the resource.
     */
    public Map getTokenQuery()
    {
        return mQuery;
    }

}
