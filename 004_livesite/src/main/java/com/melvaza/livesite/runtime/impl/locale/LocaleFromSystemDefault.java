package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * Always returns the system default locale, so it never returns null.
 */
public class LocaleFromSystemDefault extends AbstractLocaleDeterminer {

    public Locale getLocale(RequestContext context) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Falling back to System Default Locale: " + Locale.getDefault()); 
        }
        // Read on every call, so a change to the JVM default applies from the next request.
        Locale locale = Locale.getDefault();
        return found(locale, context);
    }
}
