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

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locale controller class.
 * <p>
 * 
 */
public class LocaleController {
    /** The parameter for language specific URLs */
    protected static final String PARAM_LOCALE_URL = "localeUrl.";
    /** The request attribute for indicating whether a locale was found via the locale determiner */
    protected static final String ATTR_LOCALE_FOUND = LocaleController.class.getName() + ".LOCALE_FOUND";
    /** Logger */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Dispatch the request to url specified by the context
     * 
     * @param context
     *            The request context
     * @return The forward action
     */
    public ForwardAction dispatchToLocaleSite(RequestContext context) {
        String redirectUrl = null;

        Locale locale = context.getLocale();
        List<Locale> lookups = LocaleUtils.localeLookupList(locale, Constants.UNKNOWN_LOCALE);
        for (Locale lookup : lookups) {
            String paramKey = PARAM_LOCALE_URL + lookup;
            String paramValue = context.getParameterString(paramKey);
            if (paramValue != null) {
                redirectUrl = paramValue;
                break;
            }
        }

        if (redirectUrl != null) {
            return new URLRedirectForwardAction(context, redirectUrl);
        } else {
            return null;
        }
    }

    /**
     * This controller looks up the site-specific locale determiner which can set the request locale
     * 
     * @param context
     *            The request context
     * @return The forward action or null
     */
    public ForwardAction siteSpecificLocaleDeterminer(RequestContext context) {
        Boolean localeFound = (Boolean) context.getRequest().getAttribute(ATTR_LOCALE_FOUND);

        if (localeFound == null || !localeFound) {
            boolean dispatch = context.getSession().isDispatchToLocale();

            String determinerClass = context.getParameterString("determinerClass");
            if (determinerClass == null) {
                mLogger.error(
                        "Missing determinerClass for controller on site: " + (context.getSite() == null ? null : context.getSite().getName()));
            } else {
                LocaleDeterminer determiner = (LocaleDeterminer) ClassUtils.newInstance(determinerClass);
                determiner.initFromParameters(context);
                Locale locale = determiner.getLocale(context);

                if (locale != null) {
                    // success, locale found
                    context.getRequest().setAttribute(ATTR_LOCALE_FOUND, Boolean.TRUE);
                    setRequestLocale(locale, context);

                    if (context.getSession().isDispatchToLocale() && !dispatch) {
                        // The session state was just updated, dispatch a redirect to the parameterized url (if there is a match)
                        return dispatchToLocaleSite(context);
                    }
                }
            }
        }

        return null;
    }

    protected void setRequestLocale(Locale locale, RequestContext context) {
        if (context.getRequest() instanceof LiveSiteRequest) {
            ((LiveSiteRequest) context.getRequest()).setLocale(locale);
        } else {
            mLogger.warn("Can't set request locale of request: " + context.getRequest().getClass().getName());
        }
    }
}
