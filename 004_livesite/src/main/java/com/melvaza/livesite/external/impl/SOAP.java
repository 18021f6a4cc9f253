package com.melvaza.livesite.external.impl;

import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * Deprecated wrapper delegating to {@link com.melvaza.livesite.external.runtime.SOAP}.
 * 
 * @deprecated use {@link com.melvaza.livesite.external.runtime.SOAP}
 */
public class SOAP 
{
    private static final transient Log LOGGER = LogFactory.getLog(SOAP.class);
   
    /** 
     * A SOAP method call using parameters derived entirely from request parameters.
     * 
     * javadoc-macro com.melvaza.livesite.external.runtime.SOAP.getSOAPXML
     * 
     * @deprecated use {@link com.melvaza.livesite.external.runtime.SOAP#getSOAPXML}
     */
    public Document getSOAPXML(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.SOAP please use com.melvaza.livesite.external.runtime.SOAP instead.");
        return new com.melvaza.livesite.external.runtime.SOAP().getSOAPXML(context);
    }     
   
    /**
     * Obtains SOAP-related context information to aid SOAP consumers in selecting 
     * suitable default options for a SOAP operation. 
     * javadoc-macro com.melvaza.livesite.external.runtime.SOAP.getSOAPOptions 
     * @deprecated use {@link com.melvaza.livesite.external.runtime.SOAP#getSOAPOptions}
     */
    public Document getSOAPOptions(RequestContext context)
    {
        LOGGER.warn("DEPRECATED EXTERNAL OBJECT: com.melvaza.livesite.external.impl.SOAP please use com.melvaza.livesite.external.runtime.SOAP instead.");
        return new com.melvaza.livesite.external.runtime.SOAP().getSOAPOptions(context);
    }  
}
