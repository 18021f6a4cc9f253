package com.melvaza.livesite.external.impl;

import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Deprecated wrapper delegating to {@link com.melvaza.livesite.external.runtime.Web}.
 * 
 * @deprecated use {@link com.melvaza.livesite.external.runtime.Web}
 */
public class Web 
{
    private static final transient Log LOGGER = LogFactory.getLog(Web.class);
    
    /**
     * Executes a HTTP GET request.
     *
     * javadoc-macro com.melvaza.livesite.external.runtime.Web.urlGet 
     * @deprecated use {@link com.melvaza.livesite.external.runtime.Web#urlGet}
     */
    @SuppressWarnings({"unchecked","resource"})
    public Document urlGet(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.Web please use com.melvaza.livesite.external.runtime.Web instead.");
        return new com.melvaza.livesite.external.runtime.Web().urlGet(context);
    }
    
     /**
     * Parses the response text as an XML document
     * 
     * javadoc-macro com.melvaza.livesite.external.runtime.Web.urlGetXml 
     * @deprecated use {@link com.melvaza.livesite.external.runtime.Web#urlGetXml}
     */ 
    public Document urlGetXml(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.Web please use com.melvaza.livesite.external.runtime.Web instead.");
        return new com.melvaza.livesite.external.runtime.Web().urlGetXml(context);
    }
}
