package com.melvaza.livesite.external;

import com.melvaza.livesite.runtime.RequestContext;

import java.io.PrintWriter;
import java.util.Map;

/**
 * The rendering context for external tokens that are implemented as POJO
 * methods
 * 
 */
public interface ExternalTokenContext
{
    /**
     * Get the print writer to render to
     * 
     * @return a PrintWriter
     */
    public PrintWriter getWriter();
    
    /**
     * Get the query map of the token
     * 
     * @return a Map
     */
    public Map getTokenQuery();
    
    /**
     * @return RequestContext
     */
    public RequestContext getRequestContext();
}
