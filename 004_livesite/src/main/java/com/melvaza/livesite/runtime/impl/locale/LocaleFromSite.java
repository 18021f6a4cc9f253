/*
 * Resolves the current site's locale string into a Locale through getLocaleFlyweight and passes it
 * through found. With no site, no site locale, or one that does not resolve, it returns null.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * Determines the locale from the locale property of the current site.
 */
public class LocaleFromSite extends AbstractLocaleDeterminer {

    public Locale getLocale(RequestContext context) {
        if (null != context.getSite() && null != context.getSite().getLocale()) { 
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Returning Locale from Site: " + context.getSite().getLocale());
            }
            Locale locale = getLocaleFlyweight(context.getSite().getLocale(), context);
            if (null != locale) {
                return found(locale, context);
            } else {
                // An invalid site locale is logged together with the site and then yields null, so
                // a combining determiner tries its next source.
                mLogger.error("Invalid Locale [" + context.getSite().getLocale() + "] on Site: " + context.getSite());
            }
        }
        return null;
    }
}
