package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.common.web.URLRedirectForwardAction;
import com.melvaza.livesite.runtime.LocaleDeterminer;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.system.Constants;

import java.util.List;
import java.util.Locale;

import javax.servlet.ServletRequest;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A common controller class.
 *
 */
public class LocaleController {
	// TODO: Push to Constants.java???
    protected static final String PARAM_LOCALE_URL = "localeUrl.";
    /**
     * The flag is a request attribute, so each new request determines its locale again from
     * scratch.
     */
    protected static final String ATTR_LOCALE_FOUND = LocaleController.class.getName() + ".LOCALE_FOUND";
	protected final Log mLogger = LogFactory.getLog(getClass());
	

	/**
	 * Dispatches to a specific locale site.
	 */
	public ForwardAction dispatchToLocaleSite(RequestContext context) {
		String redirectUrl = null;
	    Locale locale = context.getRequest().getLocale();
	    // Candidates run from most to least specific, then the fallback. For example, fr_CA_x
	    // gives fr_CA_x, fr_CA, fr, then Constants.UNKNOWN_LOCALE.
	    List<Locale> lookups = LocaleUtils.localeLookupList(locale, Constants.UNKNOWN_LOCALE);
	    for (Locale lookup : lookups) {
	        // The key is the prefix plus Locale.toString(), for example "localeUrl.fr_CA".
	        String paramKey = PARAM_LOCALE_URL + lookup;
	        String paramValue = context.getParameterString(paramKey);
	        // The first match wins, so a URL for a more specific locale beats one for its bare
	        // language.
	        if (paramValue != null) {
	            redirectUrl = paramValue;
	            break;
	        }
	    }
	    // If we have a redirectUrl, redirect to it.
	    if (redirectUrl != null) {
	    	return new URLRedirectForwardAction(context, redirectUrl);
	    } else {
	    	// A null result means no redirect, and the caller goes on.
	    	return null;	// Indicates no redirect.
	    }
	}
	
	/**
	 * Calculates the locale for this request and updates the context accordingly
	 * this can then be further handled by another controller dispatching 
	 * by template name.
	 * 
	 * If {@link BaseUserSession#isDispatchToLocale()} returns true then its
	 * assumed that we already have a request locale and this is simply a request
	 * for a URL (determined with the preview parameter) and we should be 
	 * redirected to a template with an internal URL to allow the i18n template support.
	 */
	public ForwardAction siteSpecificLocaleDeterminer(RequestContext context) {
		// Have we already found the locale for this request?
		Boolean localeFound = (Boolean) context.getRequest().getAttribute(ATTR_LOCALE_FOUND);
		if (localeFound == null || !localeFound) {
			// This is read before the determiner runs, so the later check redirects only when the
			// session flag turns from false to true during this call.
			boolean dispatch = context.getSession().isDispatchToLocale();
			String determinerClass = context.getParameterString("determinerClass");
			// A missing determinerClass sets no locale and no flag, so later calls in the same
			// request log the error again.
			if (determinerClass == null) {
				mLogger.error("Missing determinerClass for controller on site: " + 
						(context.getSite() == null ? null : context.getSite().getName()));
			} else {
				// Get the determiner instance and try and find the locale
				// for this request.
				LocaleDeterminer determiner = (LocaleDeterminer) ClassUtils.newInstance(determinerClass);
				determiner.initFromParameters(context);
				Locale locale = determiner.getLocale(context);
				// With a null locale the flag stays unset, so a later call in this request tries
				// again.
				if (locale != null) {
					// We've found a locale mark the request so that subsequent calls to the controller
					// in this request will be ignored.
					context.getRequest().setAttribute(ATTR_LOCALE_FOUND, Boolean.TRUE);
					// Update the context with the locale.
					setRequestLocale(locale, context);
					// Only dispatch to locale when we haven't already dispatched AND the session says to. 
					if (context.getSession().isDispatchToLocale() && !dispatch) {
						// Returning the result
						// of dispatchToLocaleSite() means that if a value is matched
						// the entire rule engine will stop recursing and your redirect
						// page will be executed. 
						return dispatchToLocaleSite(context);
					}
				}
			}
		}
		// Not redirecting.
		return null;
	}
	
	/**
	 * Overrides the current request locale.
	 */
	protected void setRequestLocale(Locale locale, RequestContext context) {
		ServletRequest request = context.getRequest();
		// TODO: Find a better way of doing this....
		if (request instanceof LiveSiteRequest) {
			((LiveSiteRequest)request).setLocale(locale);
		} else {
			// The request keeps its original locale; only a warning is logged.
			mLogger.warn("Can't set request locale of request: " + request.getClass().getName());
		}
	}
	
}
