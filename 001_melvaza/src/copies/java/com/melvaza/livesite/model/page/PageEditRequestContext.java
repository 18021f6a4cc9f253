package com.melvaza.livesite.model.page;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.util.VPathHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to do an interstitial render when editing a page.
 *
 */
public class PageEditRequestContext extends PreviewRequestContext {

	/**
	 * Constructor
	 * 
	 * @param site
	 *            the site for this request
	 */
	public PageEditRequestContext(EndUserSite site) {
		// The inherited fields are set directly, and the context is fixed to EDIT mode.
		mSite = site;
		mMode = RequestContext.ContextMode.EDIT;
	}

	/**
	 * @see com.melvaza.livesite.runtime.RequestContext#getUrlPrefix()
	 */
	@Override
	public String getUrlPrefix() {
		String path = VPathHelper.getInstance().getURLPrefix(mSite);
		// Guarantees a trailing slash so callers can append relative paths: "/site" becomes
		// "/site/".
		if (!StringUtils.endsWith(path, "/")) {
			path += "/";
		}
		return path;
	}
}
