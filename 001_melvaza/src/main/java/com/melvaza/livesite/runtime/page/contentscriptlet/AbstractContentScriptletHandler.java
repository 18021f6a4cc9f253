/*
 * Base type for handlers that interpret one content scriptlet instance within a HandlerContext.
 * Subclasses implement interpretContentScriptletInstance, while init and configurationChanged are
 * empty hooks they may override. The constants name the start-tag and end-tag replacement
 * parameters.
 */
package com.melvaza.livesite.runtime.page.contentscriptlet;

import com.melvaza.livesite.runtime.page.contentscriptlet.handler.HandlerContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractContentScriptletHandler {
	protected static transient Log logger = LogFactory.getLog(AbstractContentScriptletHandler.class);
	
	public static final String STRING_TRUE = "true";

	public static final String PARAM_REPLACE_STARTTAG = "replace-starttag";
	
	public static final String PARAM_REPLACE_ENDTAG = "replace-endtag";

	public void init() {
		
	}
	
	public abstract int interpretContentScriptletInstance(HandlerContext handlerContext, ContentScriptletInstance instance, int offset);

	public void configurationChanged() {
	}

}
