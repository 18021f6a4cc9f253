package com.melvaza.livesite.external.runtime;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.ExternalUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.File;

import org.dom4j.Document;

/**
 * This Component provides basic XML file/xml loading functionality. It uses
 * vtix:data to allow page writers to feed XML files as data sources to their
 * applications.
 */
public class XML
{
	// ----------------------------------------------------------------------------
	// Parameter name constants
	// ----------------------------------------------------------------------------
	/** Name used for the parameter containing the filename */
	private static final String NAME_FILE = "file";
	/**
	 * Name used for the parameter containing a relative "resource" path
	 * @see ClassLoader#getResourceAsStream(String)
	 */
	private static final String NAME_RESOURCE = "resource";
	// ----------------------------------------------------------------------------

	/**
	 * Loads the XML document from the file named by the "file" parameter.
	 */
	public Document getFile(RequestContext context)
	{
		String name = context.getParameterString( NAME_FILE );
		if( null == name )
			return ExternalUtils.newErrorDocument( "getFile: Missing required parameter 'file'" );
		return Dom4jUtils.newDocument(new File(name));
	}

	/**
	 * Loads the XML document from the classpath resource named by the "resource" parameter.
	 */
	public Document getResource(RequestContext context)
	{
		String resourceName = context.getParameterString( NAME_RESOURCE );
		if( null == resourceName )
			return ExternalUtils.newErrorDocument( "getResource: Missing required parameter 'resource'" );

		//get source as a stream
		return Dom4jUtils.newDocument(Thread.currentThread().getContextClassLoader().getResourceAsStream( resourceName ));
	}
}
