/*
 * Turns a locale string held in configuration into a Locale. The string is set through the
 * constructor, the setter, or the request context's parameters when the object is initialised, and
 * each of these replaces the value set before.
 */
package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * Determines the locale from a locale string set explicitly in the configuration.
 */
public class LocaleFromConfiguration extends AbstractLocaleDeterminer {

    public static final String PARAM_LOCALE_STRING = "localeString";
    
    protected String mLocaleString;
    
    public LocaleFromConfiguration() {
        super();
    }
    
    public LocaleFromConfiguration(String localeString) {
        this();
        mLocaleString = localeString;
    }
    
    /**
     * Reads the locale string from the context's parameters.
     */
    @Override
    public void initFromParameters(RequestContext context) {
        super.initFromParameters(context);
        // This overwrites any string given earlier through the constructor or setter.
        mLocaleString = context.getParameterString(PARAM_LOCALE_STRING);
    }
    
    public Locale getLocale(RequestContext context) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Found Locale in Configuration: " + mLocaleString);
        }
        Locale locale = getLocaleFlyweight(mLocaleString, context);
        // An unresolvable string is logged as an error but still passed on: found receives the
        // null locale, whereas the query parameter and site determiners return null without
        // calling found.
        if (null == locale) {
            mLogger.error("Invalid Locale [" + mLocaleString + "] in Configuration");
        }
        return found(locale, context);
    }
    
    public String getLocaleString() {
        return mLocaleString;
    }
    
    public void setLocaleString(String localeString) {
        mLocaleString = localeString;
    }

    @Override
    public String toString() {
        return super.toString() + ":localeString=" + mLocaleString;
    }

}
