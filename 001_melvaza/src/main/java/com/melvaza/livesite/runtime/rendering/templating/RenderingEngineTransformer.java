package com.melvaza.livesite.runtime.rendering.templating;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import org.dom4j.Document;

/**
 * Renders a dom4j document with a template given either as text or as a location loaded through
 * the request's FileDal.
 */
public interface RenderingEngineTransformer extends RenderingEngineProcessor {
	
    /**
     * Transforms the XML DOM into a string.
     *
     * @param template Template
     * @param dom DOM
     * @param context RequestContext
     * @return Transformation result
     */
    public String transform(String template, Document dom, BaseRequestContext context);


    /**
     * Transforms the dom with the specified layout.
     * Layout will be loaded using FileDal.getStream()
     *
     * @param templateLocation Template location
     * @param dom DOM
     * @param context RequestContext
     * @return Transformation result
     */
    public String transformFile(String templateLocation, Document dom, BaseRequestContext context);
}
