package com.melvaza.livesite.runtime;

/**
 * An enum for determining which type of request function.
 *
 */
public enum RequestUrlType
{
	/**
	 * The specified path is invalid and should be 404'd as an error.
	 */
	EXCLUDE,
	
	/**
	 * The path is what is specified as the host name.
	 */
	HOST_NAME_ONLY,
	
	/**
	 * The path is just the site directory, or a redirect entry (found in the url-map.xml).
	 */
	SITE_DIR_OR_ALIAS,
	
	/**
	 * The path is a request for a page with a static filename.
	 */
	PAGE_FILE,

	/**
	 * The path is a request for a site file.
	 */
	SITE_FILE,
	
	/**
	 * The path is a request for AJAX on the component level.
	 */
	COMPONENT_AJAX;
}
