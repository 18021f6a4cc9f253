/*
 * Returns the locale already held on the request's user session, passed through found. It gives
 * null when there is no session or no locale on it.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;

import java.util.Locale;

/**
 * Determines the locale from the one stored on the user's session, if any.
 */
public class LocaleFromSession extends AbstractLocaleDeterminer {

    public Locale getLocale(RequestContext context) {
        
        UserSession session = context.getSession();
        if (null != session && null != session.getLocale()) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found Locale in Session: " + session.getLocale());
            }
            // The session's Locale object is used as it is, with no flyweight lookup.
            Locale locale = session.getLocale();
            return found(locale, context);
        }
        return null;
    }
}
