package com.melvaza.wcm.service.livesite;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessDcrSearch;
import com.melvaza.livesite.business.BusinessDependencyService;
import com.melvaza.livesite.business.BusinessGridLayout;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.business.BusinessTask;
import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.iw.BackingStoreService;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Central LiveSite context-API  service.
 *
 * Provides convenience access to the majority of business and utility api objects
 * such as engines, business object, util beans, etc.
 */
public interface LiveSiteContextService {

    // ----------------------------------------------------------------------
    // Base/core objects.
    // ----------------------------------------------------------------------

    /**
     * HTTP Servlet session.
     *
     * @return Session.
     */
    Session getSession();

    /**
     * HTTP Servlet request.
     *
     * @return Request.
     */
    HttpServletRequest getRequest();

    /**
     * Content Server SDK client.
     *
     * @return CS client.
     */
    CSClient getCSClient();

    /**
     * The current scope.
     *
     * @return Scope.
     */
    Context.ScopeAccess getScope();

    /**
     * The current context set.
     *
     * @return Context set.
     */
    ContextSet getContextSet();

    // ----------------------------------------------------------------------
    // Request-scoped core objects.
    // ----------------------------------------------------------------------

    /**
     * Set an attribute on the HTTP request.
     *
     * @param name Attribute name.
     * @param value Attribute value.
     */
    void setRequestAttribute(String name, Object value);

    /**
     * Locale-specific messages resource helper.
     *
     * @return Messages resource helper.
     */
    MessageResourcesHelper getMessageResourcesHelper();


    // ----------------------------------------------------------------------
    // Request-scoped auxillary/derived objects.
    // ----------------------------------------------------------------------

    /**
     * Checks if is rules enabled.
     *
     * @return true, if checks if is rules enabled
     */
    public boolean isRulesEnabled();

    /**
     * Checks if is permitted in any branch.
     *
     * @param permission the permission
     * @return true, if checks if is permitted in any branch
     */
    public boolean isPermittedInAnyBranch(String permission);

    /**
     * Checks if is permitted.
     *
     * @param permission the permission
     * @param objectId the object id
     * @return true, if checks if is permitted
     */
    public boolean isPermitted(String permission, String objectId);

    /**
     * Checks if is permitted.
     *
     * @param permission the permission
     * @param node the node
     * @return true, if checks if is permitted
     */
    public boolean isPermitted(String permission, CSNode node);



    /**
     * Sets the composite operation name.
     *
     * @param operation the new composite operation name
     */
    void setCompositeOperation(String operation);

    /**
     * Clear composite operation name.
     *
     */
    void clearCompositeOperation();



    /**
     * Application config.
     *
     * @return Application config.
     */
    ApplicationConfig getApplicationConfig();

    /**
     * Business branch configuration object.
     *
     * @return Business branch config.
     */
    BusinessBranchConfig getBusinessBranchConfig();

    /**
     * Utility component object (content server).
     *
     * @return Utility component object (content server).
     */
    BusinessComponent getBusinessComponent();

    /**
     * Utility component properties object (DCR).
     *
     * @return Utility component properties object (DCR).
     */
    BusinessComponentProperties getBusinessComponentProperties();

    /**
     * Utility component updater object (content server).
     *
     * @return Utility component updater object (content server).
     */
    BusinessComponentUpdater getBusinessComponentUpdater();

    /**
     * Utility dependency service object (content server).
     *
     * @return Utility dependency service object (content server).
     */
    BusinessDependencyService getBusinessDependencyService();

    /**
     * Utility grid layout object.
     *
     * @return Utility grid layout object.
     */
    BusinessGridLayout getBusinessGridLayout();

    /**
     * Utility page object.
     *
     * @return Utility page object.
     */
    BusinessPage getBusinessPage();

    /**
     * Utility page types object.
     *
     * @return Utility page types object.
     */
    BusinessPageTypes getBusinessPageTypes();

    /**
     * Utility page generator object.
     *
     * @return Utility page generator object.
     */
    BusinessPageGenerator getBusinessPageGenerator();

    /**
     * Utility preferences object.
     *
     * @return Utility preferences object.
     */
    BusinessPreferences getBusinessPreferences();

    /**
     * Utility rules object.
     *
     * @return Utility rules object.
     */
    BusinessRules getBusinessRules();

    /**
     * Utility site object (content server).
     *
     * @return Utility site object (content server).
     */
    BusinessSite getBusinessSite();

    /**
     * Get the site map utility object.
     *
     * @return Site map.
     */
    BusinessSiteMap getBusinessSiteMap();

    /**
     * Utility taxonomy object.
     *
     * @return Utility taxonomy object.
     */
    BusinessTaxonomy getBusinessTaxonomy();

    /**
     * Utility task object.
     *
     * @return Utility task object.
     */
    BusinessTask getBusinessTask();

    /**
     * Utility Optimost object.
     *
     * @return Utility Optimost object.
     */
    BusinessOptimost getBusinessOptimost();

    /**
     * Utility DCR search object.
     *
     * @return DCR search.
     */
    BusinessDcrSearch getBusinessDcrSearch();

    /**
     * The backing-store service.
     *
     * @return Backing-store service.
     */
    BackingStoreService getBackingStoreService();


    /**
     * Close resources.
     */
    void close();
    
    /**
     * Get a flag indicating whether a site is available or not.
     * @param siteId site id. 
     * @return a boolean object or null indicating unset (absent) value.
     */
    Boolean hasAvailableSite(String siteId);
    
    /**
     * Set a flag indicating whether a site is available or not.
     * @param siteId site id. 
     * @param available true is available, false otherwise.
     */
    void setAvailableSite(String siteId, boolean available);
}
