/*
 * Holds the request parameters, site, file data access layer and locale handed to methods that
 * take a PropertyContext, such as generator methods, and returns each value as it was stored.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.EndUserSite;

import java.util.Locale;
import java.util.Map;

public class BasePropertyContext implements PropertyContext
{
    protected Hashtable     mParams = null;
    protected EndUserSite   mSite = null;
    protected FileDal       mFileDAL = null;
    protected Locale        mLocale = null;
    
    //--------------------------------------------------------------------------
    public BasePropertyContext(Hashtable params, EndUserSite site, FileDal fileDAL, Locale locale)
    {
        mParams = params;
        mSite = site;
        mFileDAL = fileDAL;
        mLocale = locale;
    }
    
    /**
     * Leaves every field null so a subclass can fill the protected fields itself.
     */
    protected BasePropertyContext()
    {
        
    }

    //--------------------------------------------------------------------------
    public Map getParameters()
    {
        // Returns the stored Hashtable itself, typed as a Map, so callers read and change the same
        // table.
        return mParams;
    }
    //--------------------------------------------------------------------------
    public EndUserSite getSite()
    {
        return mSite;
    }
    //--------------------------------------------------------------------------
    public FileDal getFileDAL()
    {
        return mFileDAL;
    }
    //--------------------------------------------------------------------------
    public Locale getLocale()
    {
        return mLocale;
    }
}
