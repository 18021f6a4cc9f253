package com.melvaza.livesite.runtime;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Maps an incoming request onto a site, page and locale. The setters write their results into the
 * BaseRequestContext passed in rather than returning them. By its contract, setPage takes the
 * default page when no name is given and throws FileNotFoundException for a page that does not
 * exist. reset and invalidatePage only drop cached entries, which are then reloaded on next use.
 * Implementations are looked up in Spring under BEAN_ID.
 */
public interface DataMapping {
    /** The bean id of the component in the spring container. */
    public static final String BEAN_ID = "runtime.DataMapping";

    /**
     * Sets the site and locale for the incoming request.
     * 
     * @param pContext The current request context.
     * @throws FileNotFoundException If a problem occurs.
     */
    public abstract void setSite(BaseRequestContext pContext) throws FileNotFoundException;

    /**
     * Determines if the currently requested page is private based on the request context passed in.
     * 
     * @param pContext The request context containing the name of the page.
     */
    public abstract boolean isPagePrivate(BaseRequestContext pContext) throws FileNotFoundException;
    
    /**
     * Determines if the currently requested page exists based on the request context passed in.
     * 
     * @param pContext The request context containing the name of the page.
     */
    public boolean pageExists(BaseRequestContext pContext);

    /**
     * Sets the page for the request context passed in. It will either set the
     * default page, if no page name is passed, or if it exists, set the
     * requested page. If not, then it will throw an exception and have the site
     * set to unknown page, triggering a 404 error.
     * 
     * @param pContext The request context for the page set.
     * @throws FileNotFoundException If an error occurs accessing the file system for page
     *             xml.
     */
    public abstract void setPage(BaseRequestContext pContext) throws FileNotFoundException;

    /**
     * Returns a list of all available sites.
     * 
     * @param pContext The current request context.
     */
    public abstract List getSites(BaseRequestContext pContext);

    /**
     * Returns a particular site object given the library id.
     * 
     * @param pSiteId The library id of the site.
     * @param pContext The current request context.
     */
    public abstract EndUserSite getSiteById(String pSiteId, BaseRequestContext pContext);

    /**
     * Returns the site matching the locale of the request.
     * 
     * @param pContext The current request context.
     */
    public EndUserSite getSiteForLocale(BaseRequestContext pContext);

    /**
     * Sets the data access layer to use.
     * 
     * @param pContext The current request context.
     */
    public abstract void setLiveSiteDal(BaseRequestContext pContext);

    /**
     * Resets the mapping. Takes a list of site ids and clears the caches so
     * that'll they'll get reloaded the next time they are needed.
     * 
     * @param pIds The list of ids to remove.
     */
    public abstract void reset(List pIds);

    /**
     * removes the specified page from cache
     * 
     * @param pKey The key of the page.
     */
    public abstract void invalidatePage(LivesiteKey pKey);
}
