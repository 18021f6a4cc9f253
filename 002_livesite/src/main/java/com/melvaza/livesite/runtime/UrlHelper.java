package com.melvaza.livesite.runtime;

/**
 * A tagging interface to assign a request URL type to a helper
 */
public interface UrlHelper {
    
    /** 
     * @return RequestUrlType used to describe the kind of URL this instance
     * is responsible for constructing.
     */
    public RequestUrlType getRequestUrlType ();

}
