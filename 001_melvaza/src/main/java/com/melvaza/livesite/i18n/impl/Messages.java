package com.melvaza.livesite.i18n.impl;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.i18n.MessageResources;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Caches all the messages for a particular message bundle for a locale.
 * 
 * 
 */
public class Messages implements MessageResources {

    protected final Log mLogger = LogFactory.getLog(getClass());

    // the locale of the messages
    protected Locale    mLocale;
    // the revision number of the bundle
    protected long mRevision = 0;
    // the vpath of the messages
    protected String    mVPath;
    // the set of loaded properties
    protected Properties mProperties;

    /**
     * Create the messages and load from the specified input stream.
     * 
     * @param locale
     *            the locale
     * @param vPath
     *            the vpath for the bundle
     * @param revision
     *            the revision number of the bundle
     * @param in
     *            the input stream with the property files
     */
    public Messages(Locale locale, String vPath, long revision, InputStream in) {
        // Messages are parsed eagerly, so a malformed bundle fails when this object is
        // constructed, not on the first lookup.
        mProperties = new Properties();
        mLocale = locale;
        mVPath = vPath;
        mRevision = revision;
        // load the properties immediately
        loadProperties(in);
    }

    /**
     * Parse the bundle, a simple XML document that should contain messages.
     * 
     * @param in
     *            an input stream for the XML document
     */
    private void loadProperties(InputStream in) {
        Document doc = Dom4jUtils.newDocument(in);
        // Only direct children named "entry" of the root are read. Text is trimmed, so <entry
        // key="k">  Hi  </entry> stores "Hi". A repeated key keeps its last value, and an entry
        // without a key attribute makes the Hashtable put throw on the null key.
        Iterator<Element> i = doc.getRootElement().elementIterator("entry");
        while (i.hasNext()) {
            Element e = i.next();
            mProperties.put(e.attributeValue("key"), e.getTextTrim());
        }
    }

    /**
     * Get the vpath used to load the messages.
     * 
     * @return the vpath
     */
    public String getVPath() {
        return mVPath;
    }

    /**
     * Get the locale of these messages.
     * 
     * @return the locale
     */
    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Get the revision number of the bundle
     * 
     * @return the the revision
     */
    public long getRevision() {
        return mRevision;
    }

    /**
     * get a message by key.
     * 
     * @param key
     *            the key
     * @return the message
     */
    public String getMessage(String key) {
        // The missing-key warning is logged at warn level, but only when debug is enabled.
        if (mLogger.isDebugEnabled() && !mProperties.containsKey(key)) {
            mLogger.warn("no message for " + key + " in " + mVPath + " for locale " + mLocale);
        }
        return mProperties.getProperty(key);
    }

    /**
     * Returns null for a missing key and offers no default. A call with exactly two String
     * arguments resolves to the defaultValue overload, not to this one.
     */
    public String getMessage(String key, String... args) {
        String msg = mProperties.getProperty(key);
        if(msg != null) {
            // MessageFormat treats single quotes as escapes, so an apostrophe in a message must be
            // doubled. Arguments are Strings, so "{0} items" with "3" gives "3 items", while a
            // {0,number} pattern throws IllegalArgumentException.
            MessageFormat mf = new MessageFormat(msg, mLocale);
            return mf.format(args);
        }
        else if (mLogger.isDebugEnabled()) {
            mLogger.warn("no message for " + key + " in " + mVPath + " for locale " + mLocale);
        }
        return null;
    }

    
    /**
     * Get a message by key, or the default value if there is none.
     * 
     * @see com.melvaza.livesite.i18n.MessageResources#getMessage(java.lang.String,
     *      java.lang.String)
     */
    public String getMessage(String key, String defaultValue) {
        if (mLogger.isDebugEnabled() && !mProperties.containsKey(key)) {
            mLogger.warn("no message for " + key + " in " + mVPath + " for locale " + mLocale + "returning default " + defaultValue);
        }
        // The default is returned only when the key is absent. A key whose entry text is empty
        // returns "".
        return mProperties.getProperty(key, defaultValue);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return new ToStringBuilder(this).append("locale", mLocale).append("vpath", mVPath).append("revision", mRevision).toString();
    }
}
