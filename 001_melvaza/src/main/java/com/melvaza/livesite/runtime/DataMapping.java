/*
 * Declares the operations, all implemented elsewhere, that load a site and page into a
 * BaseRequestContext, answer whether a page or site file exists or is private, list and look up
 * sites, and drop or rebuild cached page, alias and path data. BEAN_ID is the identifier string
 * for this type.
 */
package com.melvaza.livesite.runtime;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.runtime.cache.LivesiteKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.FileNotFoundException;
import java.util.List;

public interface DataMapping {
    /** Defines the bean identifier for this class */
    public static final String BEAN_ID = "runtime.DataMapping";

    /**
     * setSite, isPagePrivate and setPage declare FileNotFoundException, so callers must handle it,
     * while pageExists and siteFileExists report through a boolean.
     */
    public void setSite(BaseRequestContext rc) throws FileNotFoundException;

    public boolean isPagePrivate(BaseRequestContext rc) throws FileNotFoundException;
    public boolean pageExists(BaseRequestContext rc);
    public boolean siteFileExists(BaseRequestContext rc);

    public void setPage(BaseRequestContext rc) throws FileNotFoundException;
    public List getSites(BaseRequestContext rc);
    public EndUserSite getSiteById(String name, BaseRequestContext rc);

    public EndUserSite getSiteForLocale(BaseRequestContext rc);

    public void setLiveSiteDal(BaseRequestContext rc);

    public void reset(List sites);
    public void invalidatePage(LivesiteKey key);
    public void refreshPageAliasCache(LivesiteKey key, String path);
    public void invalidateDCRFURLAndRecreate(String path, String siteName);
    public void invalidateECTrackerAndRecreate(String siteName);
}
