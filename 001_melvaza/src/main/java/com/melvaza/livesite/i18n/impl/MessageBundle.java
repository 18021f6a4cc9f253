package com.melvaza.livesite.i18n.impl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A collection of messages within a bundle.
 * 
 * 
 */
public class MessageBundle {

    protected final Log         mLogger = LogFactory.getLog(getClass());

    protected String            mName;                                  // the
    // bundle
    // name
    protected Messages          mDefault;                               // the
    // default
    // messages
    // for
    // the
    // bundle
    protected Map<Locale, Messages>     mMessages;

    /**
     * Each bundle of messages has a unique name. The name is typically the
     * package name of the properties files.
     * 
     * @param name
     *            the bundle name
     */
    public MessageBundle(String name) {
        // Keyed by the exact Locale, so "fr_CA" and "fr" are separate entries. This class does no
        // fallback; MessageResourcesService does it.
        mMessages = new HashMap<Locale, Messages>();
        mName = name;
    }

    /**
     * Get the name of the bundle.
     * 
     * @return the name of the bundle
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the default messages, this is for when there is no locale-specific
     * messages
     * 
     * @return the default messages
     */
    public Messages getDefault() {
        return mDefault;
    }

    /**
     * Get the locale-specific messages
     * 
     * @param l
     *            the locale
     * @return the messages
     */
    public Messages getMessages(Locale l) {
        // Returns null when there is no entry for exactly this locale, even if a language-only
        // entry exists.
        return mMessages.get(l);
    }

    /**
     * Add a locale-specific messages. If the messages have a null locale then
     * this is the default.
     * 
     * @param m
     *            the messages
     */
    public void addMessages(Messages m) {
        // A null-locale Messages replaces the default. Any other Messages replaces the earlier
        // entry for the same locale, which is how a reload of a newer revision replaces a stale
        // one.
        if (m.getLocale() == null) {
            mDefault = m;
        } else {
            mMessages.put(m.getLocale(), m);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Only the default's vpath is shown; locale-specific entries are left out.
        return new ToStringBuilder(this).append("name", mName).append("default", mDefault != null ? mDefault.getVPath() : "null").toString();
    }

}
