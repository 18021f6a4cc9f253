/*
 * Holds the four values of a property call context (parameter table, end-user site, file
 * data-access object and locale), which the public constructor sets and the `PropertyContext`
 * getters return unchanged. The protected no-argument constructor leaves every field null, so a
 * subclass must assign the protected fields itself before the getters return anything useful.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.util.Locale;
import java.util.Map;

/**
 * Implementation of an external caller call context
 */
public class BasePropertyContext implements PropertyContext {

    /** standard constructor */
    public BasePropertyContext(Hashtable params, EndUserSite site, FileDal fileDAL, Locale locale) {
        mParams = params;
        mSite = site;
        mFileDAL = fileDAL;
        mLocale = locale;
    }

    /** protected default constructor */
    protected BasePropertyContext() {}

    /**
     * @see com.melvaza.livesite.external.PropertyContext#getParameters()
     */
    public Map getParameters() {
        // The custom `Hashtable` is handed back as a `Map`, and it is the same live table the
        // context holds, so changes made by a caller are seen by every other holder of this
        // context.
        return mParams;
    }

    /**
     * @see com.melvaza.livesite.external.PropertyContext#getSite()
     */
    public EndUserSite getSite() {
        return mSite;
    }

    /**
     * @see com.melvaza.livesite.external.PropertyContext#getFileDAL()
     */
    public FileDal getFileDAL() {
        return mFileDAL;
    }

    /**
     * @see com.melvaza.livesite.external.PropertyContext#getLocale()
     */
    public Locale getLocale() {
        return mLocale;
    }

    protected Hashtable mParams = null;
    protected EndUserSite mSite = null;
    protected FileDal mFileDAL = null;
    protected Locale mLocale = null;
}
