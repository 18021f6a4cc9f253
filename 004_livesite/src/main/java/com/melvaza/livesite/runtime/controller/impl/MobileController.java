package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.Http302ForwardAction;
import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;
import com.melvaza.livesite.common.web.forward.target.ServerRelativeTarget;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller that redirects mobile user agents to mobile specific pages.
 */
public class MobileController {
	public static final String MOBILE_PAGE_ROOT_DIR_DEFAULT = "mobile/";
	public static final String MOBILE_PAGE_ROOT_DIR_KEY = "mobile.page.root.dir";
	public static final String MOBILE_AGENT_FILTER_KEY = "mobile.agent.filter";
	public static final String MOBILE_AGENT_FILTER_DEFAULT = "mobile,";
	
	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * Dispatch to a mobile specific page if the User-Agent indicates this is
	 * a request from a mobile device. The User-Agent string is filtered for
	 * keywords to be determined to be a mobile device (currently just 
	 * "mobile" is filtered but this many be changed with the 
	 * MOBILE_AGENT_FILTER_* constants).
	 * This controller by default expects a duplicate hierarchy for mobile
	 * specific pages under the "mobile" directory under your content root(s).
	 * 
	 * The path to this directory can be configured with the
	 * MOBILE_PAGE_ROOT_DIR_* constants.
	 */
	public ForwardAction dispatchToMobilePage(RequestContext context) {
		String uaHeader = context.getRequest().getHeader("User-Agent");
		if (StringUtils.isNotBlank(uaHeader)) {
			if (mLogger.isDebugEnabled()) mLogger.debug("user agent " + uaHeader);
			
			// "mobile" is always a filter, and configured values are appended. For example,
			// "iPhone,Android" gives mobile, iPhone, Android. split drops empty tokens, so the
			// trailing comma is harmless.
			String[] mobileFilter = StringUtils.split(MOBILE_AGENT_FILTER_DEFAULT + 
					context.getParameterString(MOBILE_AGENT_FILTER_KEY, ""), ",");
			String root = context.getParameterString(MOBILE_PAGE_ROOT_DIR_KEY, MOBILE_PAGE_ROOT_DIR_DEFAULT);
			for (int cnt = 0; cnt < mobileFilter.length; cnt++) {
				// This is a case-insensitive substring test, and the first matching keyword
				// redirects.
				if (uaHeader.toLowerCase().indexOf(mobileFilter[cnt].toLowerCase()) != -1) {
					if (mLogger.isDebugEnabled()) mLogger.debug("user agent contains " + mobileFilter[cnt]);
					// The root is joined to the page name without a separator. For example,
					// "mobile/" plus "home" gives "mobile/home", so a configured root needs its
					// trailing slash.
					String link = context.getPageLink(root + context.getPageName());
					return new Http302ForwardAction(new FullUrlTarget(context.getRequest(),new ServerRelativeTarget(link)));
				}
			}
			if (mLogger.isDebugEnabled()) mLogger.debug("non mobile user agent " + uaHeader);
		} else {
			if (mLogger.isDebugEnabled()) mLogger.debug("user agent not set defaulting to standard page");
		}
		// Null leaves the standard page in place. A blank or missing User-Agent always lands here.
		return null;
	}

}
