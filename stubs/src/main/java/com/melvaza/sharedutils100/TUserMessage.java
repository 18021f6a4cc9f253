/* Stand-in for the maker's shared user message, written from the project's callers. */
package com.melvaza.sharedutils100;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** A message key in a resource bundle, localized on demand (the key itself when the bundle lacks it). */
public class TUserMessage {

    private final String mKey;
    private final String mBundle;

    public TUserMessage(String key, String bundle) {
        mKey = key;
        mBundle = bundle;
    }

    public String getKey() {
        return mKey;
    }

    public String getBundle() {
        return mBundle;
    }

    public String getLocalizedMessage(Locale locale) {
        return LocalizeMessage(locale, mKey, mBundle);
    }

    public static String LocalizeMessage(Locale locale, String key, String bundle) {
        try {
            return ResourceBundle.getBundle(bundle, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    @Override
    public String toString() {
        return mKey;
    }
}
