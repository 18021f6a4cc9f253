/*
 * Adds a Mode element to the inherited live page edit link document, recording whether the request
 * is at runtime and whether its session is logged in.
 */
package com.melvaza.livesite.component.foundation.external.pageelement;

import com.melvaza.livesite.external.runtime.Livesite;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class PageEditLink extends Livesite {

	private static final Log LOGGER = LogFactory.getLog(PageEditLink.class);
	
    public Document getLivePageEditLink(RequestContext context ) {
		Document rval = super.getLivePageEditLink(context);
		Element mode = rval.getRootElement().addElement("Mode");
		mode.addAttribute("IsRuntime", Boolean.toString(context.isRuntime()));
		mode.addAttribute("IsLoggedIn", Boolean.toString(context.getSession().isLoggedIn()));
		// The guard skips building the asXML string when debug logging is off.
		if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("getLivePageEditLink Response :: " + rval.asXML());
    	}
		return rval;
	}
}
