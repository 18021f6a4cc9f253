/*
 * Reads a locale string from the session's user profile, but only when that profile is a
 * UserProfileWithLocale. The string is resolved into a Locale and passed through found.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.p13n.model.UserProfile;
import com.melvaza.livesite.p13n.model.UserProfileWithLocale;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;

import java.util.Locale;

/**
 * Determines the locale from the locale string stored on the user's profile, if any.
 */
public class LocaleFromUserProfile extends AbstractLocaleDeterminer {

    public Locale getLocale(RequestContext context) {
        UserSession session = context.getSession();
        if (null != session) {
            UserProfile profile = session.getUserProfile();
            // Profiles of any other UserProfile type are skipped, so the cast below never fails.
            if (null != profile && profile instanceof UserProfileWithLocale) {
                String localeName = ((UserProfileWithLocale)profile).getLocaleString();
                if (null != localeName) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Found Locale in User Profile: " + localeName);
                    }
                    Locale locale = getLocaleFlyweight(localeName, context);
                    if (null != locale) {
                        return found(locale, context);
                    } else {
                        mLogger.error("Invalid Locale [" + localeName + "] on UserProfile: " + profile);
                    }
                }
            }
        }
        // Every missing step, whether no session, another profile type, no locale string, or one
        // that does not resolve, ends here with null.
        return null;
    }
}
