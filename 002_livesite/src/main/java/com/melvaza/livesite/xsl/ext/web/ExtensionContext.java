package com.melvaza.livesite.xsl.ext.web;

import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.EndUserSite;

import java.util.Locale;

/**
 * Class that holds/transfers context information between livesite and a
 * xsl/java ext.
 * 
 * 
 */
public class ExtensionContext
{
    private static final ThreadLocal THREAD_LOCAL = new ThreadLocal();

    private ParameterHash mParameters = null;
    private EndUserSite mSite = null;
    private Locale mLocale = null;

    /**
     * Constructor.
     * 
     * @param parameters stored parameters
     * @param site end user site
     * @param locale the requested locale
     */
    public ExtensionContext( ParameterHash parameters, EndUserSite site, Locale locale )
    {
        mParameters = parameters;
        mSite = site;
        mLocale = locale;

        // Building a context makes it the current one for this thread and replaces any earlier
        // one. getContext returns it until another is built here.
        THREAD_LOCAL.set( this );
    }

    /**
     * Get the locale of we're in
     * 
     * @return Locale
     */
    public Locale getLocale()
    {
        return ( mLocale );
    }

    /**
     * Get parameters
     * 
     * @return ParameterHash
     */
    public ParameterHash getParameters()
    {
        return mParameters;
    }

    /**
     * Get site where we are
     * 
     * @return EndUserSite
     */
    public EndUserSite getSite()
    {
        return mSite;
    }

    /**
     * Get the associated extension context
     * 
     * @return ExtensionContext
     */
    public static ExtensionContext getContext()
    {
        // Returns null on a thread where no context has been built. A context built on another
        // thread is never returned here.
        return (ExtensionContext) THREAD_LOCAL.get();
    }
}
