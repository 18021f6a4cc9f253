package com.melvaza.livesite.common.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of one resource bundle (a properties file on the class path) for one locale.
 * Subclasses name the bundle.
 */
public class GenericMessageResources {

    protected final Locale mLocale;
    protected final ResourceBundle mBundle;

    /**
     * @param bundleName the base name of the bundle, e.g. "i18n.melvaza.livesite.runtime.common"
     * @param locale the locale the messages are resolved for
     * @throws MissingResourceException no bundle of that name is on the class path
     */
    public GenericMessageResources(String bundleName, Locale locale) throws MissingResourceException {
        mLocale = locale;
        mBundle = ResourceBundle.getBundle(bundleName, locale);
    }

    public Locale getLocale() {
        return mLocale;
    }

    /**
     * @return the message, or null if the bundle has no such key
     */
    public String getMessage(String key) {
        return mBundle.containsKey(key) ? mBundle.getString(key) : null;
    }

    /**
     * @return the message with its {0}, {1}... replaced by the arguments, or null if the bundle
     *         has no such key
     */
    public String getMessage(String key, Object[] args) {
        String message = getMessage(key);
        return message == null ? null : new MessageFormat(message, mLocale).format(args);
    }
}
