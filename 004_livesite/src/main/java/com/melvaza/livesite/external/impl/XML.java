package com.melvaza.livesite.external.impl;

import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Deprecated wrapper delegating to {@link com.melvaza.livesite.external.runtime.XML}.
 * 
 * @deprecated use {@link com.melvaza.livesite.external.runtime.XML}
 */
public class XML
{
    private static final transient Log LOGGER = LogFactory.getLog(XML.class);
  
    /**
     * Retrieves a parsed XML document from a given path.
     *
     * javadoc-macro com.melvaza.livesite.external.runtime.XML.getFile 
     * @deprecated use {@link com.melvaza.livesite.external.runtime.XML#getFile}
     */
    @SuppressWarnings({"resource"})
    public Document getFile(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.XML please use com.melvaza.livesite.external.runtime.XML instead.");
        return new com.melvaza.livesite.external.runtime.XML().getFile(context);
    }

    /**
     * Retrieves a parsed XML resource.
     *
     * javadoc-macro com.melvaza.livesite.external.runtime.XML.getResource
     * @deprecated use {@link com.melvaza.livesite.external.runtime.XML#getResource}
     */
    @SuppressWarnings({"resource"})
    public Document getResource(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.XML please use com.melvaza.livesite.external.runtime.XML instead.");
        return new com.melvaza.livesite.external.runtime.XML().getResource(context);
    }
}
