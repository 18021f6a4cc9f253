package com.melvaza.livesite.runtime;

import java.util.Locale;

/**
 * An interface the defines the methods for determining a locale.
 */
public interface LocaleDeterminer
{
    
    /**
     * Initializes this determiner from the request parameters.
     * @param pRequestContext The current request context.
     */
    public void initFromParameters(RequestContext pRequestContext);
    
    /**
     * See if there is a parameter present, and unserialize and return it. 
     * @param pRequestContext The current request context.
     * @return The locale.
     */
    public Locale getLocale(RequestContext pRequestContext);
    
    /**
     * Returns true if this user param should be stored on the session. 
     * @return true if the locale should be stored on the session.
     */
    public boolean shouldStoreOnSession();
    
    /**
     * Returns true if the request should be dispatched to the site for the locale.
     * @return true if the request should be dispatched to the locale site.
     */
    public boolean shouldDispatchToLocaleSite();
    
    
}
