/*
 * Serves the /site pages of a Spring MVC web app: the create-site form, site creation, the site
 * properties view and its update, workarea data for the create page, and pushing master-site
 * changes out to localized child sites. Requests come in through the mapped handlers, which call
 * the business objects from LiveSiteContext and hand results back either as request attributes for
 * a view or as a JSON body built by jsonResponse. The controller keeps no state between calls
 * beyond its constant keys; each handler gathers resource keys for errors in a local messages map,
 * and a non-empty map switches it to the error path. updateSite ends by calling siteProperties,
 * and the old-site JSON, site vpath and rendition list it stores on the request are what
 * propagateLocalizedChanges later reads back as request parameters.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.business.packer.impl.MasterSitePacker;
import com.melvaza.livesite.business.packer.impl.SiteObjectPacker;
import com.melvaza.livesite.business.update.SitesCache;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.util.SitePropagator;
import com.melvaza.livesite.runtime.ApplicationType;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.ui.g11n.LocaleOption;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.SiteForm;
import com.melvaza.sharedutils100.util.URLBean;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The sites controller class that creates/edits and does other
 * actions for a Site
 * 
 */

@Controller
@RequestMapping("/site")
public class SiteController extends LivesiteController {

    /**
     * A disabled group admin or a selective group admin
     */
    private static final String BEAN_IS_AFFINITY_GROUP_ADMIN = "isAffinityGroupAdmin";

    /**
     * List enabled sites within the workarea
     */
    private static final String BEAN_SITES = "sites";

    /**
     * List supported application Types
     */
    private static final String BEAN_APPLICATION_TYPES = "applicationTypes";

    /**
     * Default application type
     */
    private static final String BEAN_DEFAULT_APPLICATION_TYPE = "defaultApplicationType";

    /**
     * A boolean to determine if user can create page.
     */
    private static final String BEAN_CAN_CREATE_PAGE = "canCreatePage";

    /**
     * The area vpath of test branch.
     */
    private static final String BEAN_TEST_BRANCH = "testBranch";

    /**
     * A variable to store a newly created site path
     */
    private static final String BEAN_SITE_FOLDER_URL = "siteFolderUrl";

    /**
     * The current create site status (Async call)
     */
    private static final String CREATE_SITE_STATUS = "createSiteStatus";

    /**
     * A list of work-areas the user has permissions to view within the current
     * branch
     */
    private static final String BEAN_WORKAREAS = "workareas";

    /**
     * The workarea data model (JSON)
     */
    private static final String BEAN_WORKAREA_DATA_MODEL = "workareaDataModel";

    /**
     * The site name key
     */
    private static final String BEAN_SITE_NAME = "SiteName";

    /**
     * The area vpath key
     */
    private static final String BEAN_AREA_VPATH = "areaVPath";
    
    /**
     * The start page key
     */
    private static final String BEAN_START_PAGE = "StartPage";

    /**
     * The pages key
     */
    private static final String BEAN_PAGES = "pages";

    /**
     * The page types key
     */
    private static final String BEAN_PAGE_TYPES = "pageTypes";

    /**
     * The Locale
     */
    private static final String BEAN_SITE_LOCALES = "siteLocales";

    /**
     * The masterLocale
     */
    private static final String BEAN_MASTER_LOCALE = "masterLocale";
    
    /**
     * The BEAN_RESPONSE_DATA
     */
    private static final String BEAN_RESPONSE_DATA = "responseData";
    
    /**
     * The selected rendition sites
     */
    private static final String BEAN_SELECTED_RENDITION_SITES = "selectedRenditionSites";
    
    /**
     * Bean property to hold the old site json.
     */
    private static final String  BEAN_OLD_SITE_JSON = "oldSiteJSON";
    
    /**
     * The site path
     */
    private static final String BEAN_SITE_VPATH = "siteVPath";
    
    /**
     * The translation locales
     */
    private static final String BEAN_SELECTED_LOCALES = "translationLocales";

    /**
     * The site nodes (tree) displayed in the site map
     */
    protected static final String SITE_NODES = "siteNodes";

    /**
     * The SITE_NAMES name field
     */
    protected static final String SITE_NAMES = "siteNames";
       
    /**
     * The ERROR_JSON name field
     * */
    private static final String ERROR_JSON = "errorJson";
    
    /**
     * The UPDATE_SITE action
     */
    private static final String METHOD_UPDATE_SITE = "updateSite";
    
    /**
     * The SITE_PROPERTIES URL action
     */
    private static final String TARGET_SITE_PROPERTIES = "siteProperties";
    
    /**
     * The TARGET_CREATE_SITE_FORM URL action
     */
    private static final String TARGET_CREATE_SITE_FORM = "createForm";
    
    /**
     * TARGET_OPEN_SITE_CREATE is used to redirect user back to the create form.
     */
    private static final String TARGET_OPEN_SITE_CREATE = "openSiteCreate";
    	    
    /**
     * Message resource key error message for duplicate directory name
     */
    private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR = "Site.Error.DuplicateDirectory";

    /**
     * Message resource key error message for duplicate domain name
     */
    private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR = "Site.Error.DuplicateDomain";

    /**
     * Message resource key error message for duplicate alias name
     */
    private static final String MESSAGE_RESOURCE_SITE_DUPLICATE_ALIAS_ERROR = "SiteMap.NodeDetailsForm.UrlAliasesErrorMessages.SiteErrorMessage";

    /**
     * Message resource key error message - could not create duplicate page.
     * Page name or alias name collision
     */
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE = "Page.Error.Duplicate";

    /**
     * Message resource key error message - could not create locked page.
     */
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK = "Page.Error.Locked";

    /**
     * Message resource key to confirm site properties update
     */
    private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_SUCCESS = "Site.Properties.Success";

    /**
     * Message resource key for the site properties update header
     */
    private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_HEADER = "Site.Properties.Header";
    
    /**
     * Message resource key to display error in site properties operation
     */
    private static final String MESSAGE_RESOURCE_SITE_PROPERTIES_ERROR = "Site.Error.Properties";

    /**
     * Message resource key error message - could not create duplicate site
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR = "Site.Error.Duplicate";
    
    /**
     * Message resource key error message - could not create site for a duplicate locale
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_LOCALE_ERROR = "Site.Error.Duplicate-locale";

    /**
     * Message resource key - could not create site from template
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_TEMPLATE_ERROR = "Site.Error.Template";

    /**
     * Message resource key to display error in site create form operation
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_FORM_ERROR = "Site.Error.FormLoad";

    /**
     * Message resource key error message.
     * generic site could not be created
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_ERROR = "Site.Error.Create";

    /**
     * Message resource key to confirm site creation
     * <pre>{0}</pre> is the site name
     */
    private static final String MESSAGE_RESOURCE_SITE_CREATE_SUCCESS = "Site.Create.Success";

    /**
     * Message resource key error message.
     * generic site could not be saved/updated
     */
    private static final String MESSAGE_RESOURCE_SITE_UPDATE_ERROR = "Site.Error.Update";
    
    /**
     * Message resource key error message. Login required for the operation
     */
    private static final String MESSAGE_RESOURCE_SITE_LOGIN_REQUIRED_ERROR = "Site.Error.LoginRequired";
    
    /**
     * Message resource key error message for propagating localized renditions
     */
    private static final String MESSAGE_RESOURCE_SITE_PROPAGATION_ERROR = "Site.Propagation.ErrorMessage";
    
    /**
     * Message resource key info message for non editable locales
     */
    private static final String MESSAGE_RESOURCE_SITE_PROPAGATION_NONEDITABLE = "Site.Propagation.NonEditable";

    /**
     * Show the create site form
     * 
     * @param siteForm {@link SiteForm} the site form
     * @param request {@link HttpServletRequest} the http request
     * @param response {@link HttpServletResponse} the http response object
     * 
     * @return the view to forward to
     */
    @RequestMapping("/createForm")    
    public String createForm(@ModelAttribute("siteForm") SiteForm siteForm, HttpServletRequest request, HttpServletResponse response) {
        // Collects message resource keys by slot name; it stays empty on success and is serialised
        // into ERROR_JSON only when preparing the form throws.
        HashMap<String, String> messages = new HashMap<>();
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSite businessSite = lsContext.getBusinessSite();
            BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();
            // Workareas where the user may create a site, as a BeanList whose entries are
            // LabelValueBeans with a vpath as their value; the list is also sent to the page as
            // JSON below.
            BeanList workareas = businessSite.getAvailableWorkAreas("iw.cmd.livesite.create.site");
            // A null form vpath is turned into "", so the empty check below covers both a missing
            // and a blank vpath.
            String vpath = StringUtil.testString(siteForm.getVpath(), "");
            // With no vpath in the form, the first workarea in the list is preselected and its
            // value is used as the vpath.
            if (StringUtils.isEmpty(vpath)) {
                // Default work-area vpath selection
                LabelValueBean bean = (LabelValueBean) workareas.get(0);
                // Site vpath
                vpath = bean.getValue();
            }
            // The area vpath drawn from the chosen vpath drives the test-branch attribute, the
            // areaVPath attribute and the workarea data model.
            String areaVPath = VPathHelper.getInstance().getAreaVPath(vpath);

            // The testBranch attribute is set only for vpaths inside the test branch; otherwise
            // the view sees no such attribute.
            if (VPathHelper.getInstance().isInTestBranch(vpath)) {
                // If its in sandbox, need to store & send area vpath
                request.setAttribute(BEAN_TEST_BRANCH, areaVPath);
            }
            // Check whether user has the capability to create Page and set it as an attribute.
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            // isPermitted answers with an int, and only the value 1 counts as allowed; the view
            // receives the string "true" or "false".
            int canCreatePage = AuthorizationManager.instance().isPermitted("iw.livesite.edit.page", contextSet);
            request.setAttribute(BEAN_CAN_CREATE_PAGE,String.valueOf(canCreatePage == 1));
            request.setAttribute(BEAN_WORKAREAS, JsonUtils.toJson(workareas));
            request.setAttribute(BEAN_AREA_VPATH, areaVPath);
            // The create form gets a fixed JSON list of application types and "java" as default,
            // while siteProperties asks the preview-server configuration instead.
            request.setAttribute(BEAN_APPLICATION_TYPES, "[\"java\",\"dotnet\"]");
            request.setAttribute(BEAN_DEFAULT_APPLICATION_TYPE, "java");
            request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(vpath)));
            
            // The workarea model is built for the area vpath, not the raw vpath, and is passed to
            // the page as a JSON string.
            Map<String, Object> workareaDataModel = getWorkareaDataModel(request, response, areaVPath);
            request.setAttribute(BEAN_WORKAREA_DATA_MODEL, JsonUtils.toJson(workareaDataModel));
            // The content type is set only on the success path; after an exception the view is
            // returned without it.
            response.setContentType("text/xml; charset=UTF-8");
        }
        catch (Exception e) {
            // Every failure while preparing the form is reported with the single form-load key,
            // and the same view is still returned so it can show ERROR_JSON.
            messages.put("insertError", MESSAGE_RESOURCE_SITE_CREATE_FORM_ERROR);
            request.setAttribute(ERROR_JSON, getJsonResponse(request, messages).toJson());
        }
        return "/Site/Create/CreateSite";
    }


    /**
     * Build the data model of a workarea: master locale, sites and, when
     * globalization is enabled, the locales still free per master site.
     */
    private Map<String,Object> getWorkareaDataModel(HttpServletRequest request,HttpServletResponse response,String workareaVPath) throws Exception{
    
    	// Holds masterLocale and sites in every case, and siteLocales only when globalization is
    	// enabled on the branch.
    	Map<String, Object> workareaDataModel = new HashMap<>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		BusinessSite businessSite = lsContext.getBusinessSite();
		BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();

		// The branch is taken from the branch part of the workarea vpath, so every setting read
		// below belongs to the branch, not the workarea.
		CSBranch branch = lsContext.getCSClient().getBranch(new CSVPath(workareaVPath).getBranch(),false);
		boolean g11nEnabled = businessBranchConfig.isGlobalizationEnabled(branch);
		// When globalization is off, the JVM default locale is used as the master locale for
		// display.
		Locale masterLocale = g11nEnabled ? businessBranchConfig.getMasterLocale(branch) : Locale.getDefault();
		// This bean must be equal to the branch's entry for the master locale, because that
		// equality is what lets the remove call below drop it from the branch locales.
		LabelValueBean masterLocaleBean = businessBranchConfig.getDisplayLocale(masterLocale, true);
		workareaDataModel.put(BEAN_MASTER_LOCALE, masterLocaleBean);

		// Master sites are packed when globalization is on, plain site objects otherwise; the raw
		// SitePacker casts come from declaring the variable as Object.
		Object packer = g11nEnabled ? new MasterSitePacker() : new SiteObjectPacker();
		// The return value of getSites is not read; the same packer object is then handed to
		// getFilteredSites.
		businessSite.getSites(workareaVPath, true, false, (SitePacker)packer);
		// The filtered packer feeds both the sites JSON and the loop over master sites below.
		SitePacker<Site> filteredPacker = businessSite.getFilteredSites(workareaVPath, (SitePacker)packer, g11nEnabled, "CCPro");
		workareaDataModel.put(BEAN_SITES, filteredPacker.toJSON());

		if (g11nEnabled) {
		 // initialize the locale set
		  Set<LabelValueBean> branchLocales = businessBranchConfig.getBranchLocaleLabels(branch);
		  // The master locale is removed once here, so it is never offered as a free locale for
		  // any master site.
		  branchLocales.remove(masterLocaleBean);
		  // Keyed by master site id; each value is the set of branch locales no child of that
		  // master uses yet.
		  Map<String, Collection<LabelValueBean>> siteLocales = new HashMap<>();
		  for (Object master : filteredPacker.getPackage()) {
			 Site masterSite = (Site)master;
			 // Child sites are looked up by the master's vpath; their locales mark which branch
			 // locales are taken.
			 SitePacker childSites = businessSite.getChildSites(masterSite.getVPath());
			  // initialize the used by child site collection
			 List<String> usedLocales = new ArrayList<>();
			  // Only the locale string of each child is kept, for the value match below.
			  for (Object child : childSites.getPackage()) {
				  usedLocales.add(((Site)child).getLocale());
			  }
			  // get unused locales by selecting the difference
			  Set<LabelValueBean> unusedLocales = new TreeSet<>(branchLocales);
			  Iterator<LabelValueBean> i = unusedLocales.iterator();
			  while (i.hasNext()) {
				 LabelValueBean bean = i.next();
				 // Match is on the bean value against the child's locale string; if the branch
				 // offers A, B and C besides the master and one child uses B, the set left is A
				 // and C.
				 if (usedLocales.contains(bean.getValue())) {
					i.remove();
				 }
			  }
			  // add the locales if there are any left
			  if (!unusedLocales.isEmpty()) {
				 siteLocales.put(masterSite.getId(), unusedLocales);
			  }
		  }
    	  
    	  // siteLocales is added only inside the globalization branch, so clients must handle its
    	  // absence.
    	  workareaDataModel.put(BEAN_SITE_LOCALES, siteLocales);
		}
		return workareaDataModel;
	}

    /**
     * Create the site.
     * 
     * @param siteForm {@link SiteForm} the site form
     * @param request {@link HttpServletRequest} the http request
     * @param response {@link HttpServletResponse} the http response object
     * 
     * @return the JSON response
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/createSite")
    private String createSite(@ModelAttribute("siteForm") SiteForm siteForm,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HashMap<String, String> messages = new HashMap<>();
        // The site data comes as JSON in the siteData parameter and is set on the form before any
        // getSite() call below reads it.
        siteForm.setJson(request.getParameter("siteData"));
        String isECEnabled = request.getParameter("isECEnabled");
        String projectId = request.getParameter("projectId");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // isECEnabled is applied only when the parameter is sent; Boolean.parseBoolean gives false
        // for any value other than "true" in any case.
        if (null != isECEnabled) {
            siteForm.getSite().setIsECEnabled(Boolean.parseBoolean(isECEnabled));
        }

        // projectId is copied unconditionally, so a missing parameter sets null on the site.
        siteForm.getSite().setProjectId(projectId);
        
        String errorMessageKey = null;
        Map<String, Object> newSiteInfo = new HashMap<>();
        // Stays null when validation fails or insertSite is not reached; it is added to the
        // response only when set.
        DefaultTaskStatus status = null;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        try {
            BusinessSite businessSiteIfc = lsContext.getBusinessSite();
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            // Any exception the CSVPath constructor throws for this vpath lands in the generic
            // catch below and is reported as a create error.
            new CSVPath(siteForm.getVpath()); 
            /**
             * Set the site vpath before validation
             */
            siteForm.getSite().setVPath(siteForm.getVpath());
            //validate the site
            validateSite(siteForm, request, businessSiteIfc, false, messages);
            
            // Insertion runs only when validateSite left no entry in messages.
            if (messages.isEmpty()) {
	            if(siteForm.getSite().getIsTrackerEnabled()){
	                // This runs after validation, so no portfolio is created for a rejected site.
	                // The name is "<branch vpath>_<site name>".
	                siteForm.getSite().setPortfolioId(String.valueOf(businessOptimost.createPortfolio(VPathHelper.getInstance().getBranchVPath(siteForm.getVpath()) + "_"
	            		+ siteForm.getSite().getName(), siteForm.getSite().getHostsAsString()).getOptimostId()));
	            }
	            // insertSite gets the site, the target vpath, the site vpath, the batch pages and
	            // the localized-rendition flag, and returns a task status that is passed back
	            // under createSiteStatus.
	            status = businessSiteIfc.insertSite(siteForm.getSite(), siteForm.getVpath(), siteForm.getSiteVPath(), siteForm.getBatchPages(), siteForm.getCreateLocalizedRendition());
	            // The site name fills the {0} placeholder of the success message.
	            newSiteInfo.put("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_SITE_CREATE_SUCCESS, new Object[] { siteForm.getSite().getName() }));
            }
        }
        catch (BusinessException e) {
            //get the proper message before displaying it
            if (BusinessErrors.DUPLICATE_SITE == e.getErrorCode()) {
                // Known business error codes each map to their own resource key; the chain is
                // checked in order and the first match wins.
                errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
            }
            else 
            if (BusinessErrors.DUPLICATE_LOCALE_SITE == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_LOCALE_ERROR;
            }
            else 
            if (BusinessErrors.TEMPLATE_SITE_DELETED == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_TEMPLATE_ERROR;
            }
            else 
            if (BusinessErrors.DUPLICATE_DIRECTORY == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
            }
            else 
            if (BusinessErrors.DUPLICATE_DOMAIN == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
            }
            else 
            if (BusinessErrors.DUPLICATE_RECORD == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE;
            }
            else 
            if (BusinessErrors.FILE_ALLREADY_LOCKED == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK;
            }
            else {
                // Only codes with no key of their own are logged with a stack trace and reported
                // with the generic create error.
                mLogger.error("error creating site", e);
                setStackTrace(request, e);
                errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_ERROR;
            }
            // Whichever key was chosen goes into the insertError slot, the same slot validateSite
            // fills.
            messages.put("insertError", errorMessageKey);
        }
        catch (Exception e) {
            // Errors that are not BusinessExceptions are logged and reported with the generic
            // create error key.
            mLogger.error("error creating site", e);
            setStackTrace(request, e);
            messages.put("insertError", MESSAGE_RESOURCE_SITE_CREATE_ERROR);
        }
        // On any error the JSON message response returns here, so the done-page URL, status and
        // site cache below are skipped.
        if (!messages.isEmpty()) {
            return jsonResponse(request, response, messages); 
        }
        // The done_page URL is reused with its vpath parameter set to the new site's folder.
        String donePage = request.getParameter("done_page");
        URLBean donePageURL = new URLBean(donePage.getBytes());
        CSVPath v = new CSVPath(siteForm.getVpath());
        // The folder vpath is the area vpath extended by the segment "sites" and then the site
        // name.
        donePageURL.setParameter("vpath", v.getArea().concat("sites") //$NON-NLS-1$ //$NON-NLS-1$
                .concat(siteForm.getSite().getName()).toString());

        // The rewritten URL is returned to the client under siteFolderUrl.
        newSiteInfo.put(BEAN_SITE_FOLDER_URL, donePageURL.toString());
        // The status is attached only when insertSite ran and returned one.
        if(status != null)
           newSiteInfo.put(CREATE_SITE_STATUS, status);

        // add new site to site cache
        SitesCache.addSiteToCache(lsContext, siteForm.getSite());

        // The success payload is wrapped under the responseData key.
        return jsonResponse(request, response, BEAN_RESPONSE_DATA, newSiteInfo, null);
    }


	/**
	 * Asks BusinessSite to validate the form's site and turns each returned error code into a
	 * resource key stored under insertError; with several errors only the last key iterated stays,
	 * and a non-empty error map always leaves an insertError entry, so the caller skips insertion.
	 */
	private void validateSite(SiteForm siteForm, HttpServletRequest request, BusinessSite businessSiteIfc,boolean isUpdate, Map<String, String> messages) {
		String errorMessageKey = null;
		try {
        	// isUpdate and the form's directory-changed flag are passed through; createSite calls
        	// this with isUpdate false.
        	HashMap errors = businessSiteIfc.validateSite(siteForm.getSite(), isUpdate, siteForm.isDirectoryChanged());
        	if (!errors.isEmpty()) {
        		Iterator<Map.Entry> iter = errors.entrySet().iterator();
        		while(iter.hasNext()){
        			// Entries are read as an Integer error code mapped to a String parameter; the
        			// raw map type leaves this unchecked.
        			Map.Entry<Integer,String> error = iter.next();
        			int errorCode  = error.getKey();
        			String param = error.getValue();
        			
	        		// A code that matches none of these four keeps the key chosen for the previous
	        		// entry, or null for the first entry.
	        		if (BusinessErrors.DUPLICATE_SITE == errorCode) {
	                    errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
	                }
	        		else if (BusinessErrors.DUPLICATE_DIRECTORY == errorCode) {
	                    errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
	                }
	                else if (BusinessErrors.DUPLICATE_DOMAIN == errorCode) {
	                    errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
	                }
	                // add redundant alias entry validation for site details/update site errors
	                else if(BusinessErrors.DUPLICATE_ALIAS == errorCode) {
	                	errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_ALIAS_ERROR;
	                }
        			if(param != null){
        			  String[] parameters = param.split(":");
					  if( parameters.length == 1 )
						  messages.put("insertError", errorMessageKey);
					  else
					      messages.put("insertError", errorMessageKey);
        			} else{
        				messages.put("insertError", errorMessageKey);
        			} 
        		}
        	}
        }
        catch (BusinessException e) {        
            // A BusinessException here is recorded on the request and reported through messages,
            // so the caller does not insert the site.
            setStackTrace(request, e);
            errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_ERROR;
            messages.put("insertError", errorMessageKey);
        }
	}


    /**
     * 
     * Action to show site properties
     * 
     * @param siteForm {@link SiteForm} the site form
     * @param request {@link HttpServletRequest} the http request
     * @param response {@link HttpServletResponse} the http response object
     * 
     * @return the view to forward to
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/siteProperties")
    private String siteProperties(@ModelAttribute("siteForm") SiteForm siteForm,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Errors here use the selectError slot, kept apart from the updateError slot filled by
        // updateSite.
        HashMap<String, String> messages = new HashMap<>();
        try {
            // The vpath is always taken from the request parameter; since updateSite ends by
            // calling this method, the update request's vpath decides which site is reloaded.
            siteForm.setVpath(request.getParameter("vpath"));
            String vpath = siteForm.getVpath();

            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSite businessSite = lsContext.getBusinessSite();
            BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();
            // The site is reloaded from storage and replaces the form's site, so after an update
            // the form shows the stored values.
            Site site = businessSite.getSite(vpath);
            siteForm.setSite(site);
            // Site pages BeanList
            BeanList pages = null;

            // Pages of the site are fetched by query and exposed to the view for the start-page
            // choice alongside StartPage.
            pages = businessSite.getPagesByQuery(vpath);

            request.setAttribute(BEAN_AREA_VPATH, VPathHelper.getInstance().getAreaVPath(vpath));                        
            // Application types here come from the configured preview servers, unlike the fixed
            // list on the create form.
            request.setAttribute(BEAN_APPLICATION_TYPES, getSupportedApplicationTypes());
            request.setAttribute(BEAN_DEFAULT_APPLICATION_TYPE, getDefaultApplicationType());
            request.setAttribute(BEAN_PAGES, pages);
            // The affinity-group-admin flag is always "false" for this view.
            request.setAttribute(BEAN_IS_AFFINITY_GROUP_ADMIN, Boolean.FALSE.toString());
            request.setAttribute(BEAN_START_PAGE, siteForm.getSite().getStartPage());
            request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(vpath)));
            // Marks the form for the updateSite action.
            siteForm.setMethod(METHOD_UPDATE_SITE);
        }
        catch (BusinessException e) {
            // Only BusinessException is caught; any other exception leaves this handler uncaught.
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_SITE_PROPERTIES_ERROR);
        }

        if (!messages.isEmpty()) {
        	// Messages are saved on the request and the properties view is returned either way.
        	saveMessages(request, messages);
        }
        return "/Site/SitePropertiesForm";
    }


    /**
     * Saves edited site properties; for a master site whose changes the propagator detects, it
     * also stores the child renditions and the old site JSON on the request so the view can offer
     * propagation, then renders through siteProperties.
     */
    @RequestMapping("/updateSite")
    private String updateSite(@ModelAttribute("siteForm") SiteForm siteForm,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LiveSiteContext lsContext= LiveSiteContext.getInstance(request, response);
        HashMap<String, String> messages = new HashMap<>();
        // UTF-8 is set before any output, matching createSite.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        try {
            BusinessSite businessSiteIfc = lsContext.getBusinessSite();
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

            // The vpath is copied onto the site before the portfolio and update calls read it.
            siteForm.getSite().setVPath(siteForm.getVpath());
            new CSVPath(siteForm.getVpath());
            // With tracking enabled, a portfolio named branch vpath + "_" + site name is created
            // and its id stored on the site before the update is saved.
            if(siteForm.getSite().getIsTrackerEnabled()){
                siteForm.getSite().setPortfolioId(String.valueOf(businessOptimost.createPortfolio(VPathHelper.getInstance().getBranchVPath(siteForm.getVpath()) + "_"
        		+ siteForm.getSite().getName(), siteForm.getSite().getHostsAsString()).getOptimostId()));
            }
            if (messages.isEmpty()) {
            	// The stored site is read before the update so that it can be compared with the
            	// saved result.
            	Site old = businessSiteIfc.getSite(siteForm.getVpath());  
                // Change detection and rendition lookup happen only for master sites; other sites
                // are just updated.
                if(old.isMasterSite()){
                	businessSiteIfc.updateSite(siteForm);
                	// The site is read again after updateSite, so the propagator compares the
                	// stored old and new states.
                	Site newSite = businessSiteIfc.getSite(siteForm.getVpath());
                	SitePropagator propagator = new SitePropagator(old,newSite);
                	if(propagator.isChanged()){                		
                		// When no child site is found, none of the propagation attributes are set,
                		// and the view gets no rendition list.
                		List<LocaleOption> sites = getRenditionSites(siteForm.getVpath(), businessSiteIfc ,lsContext);
                		if(!sites.isEmpty()){
                	   		request.setAttribute(BEAN_SELECTED_RENDITION_SITES , JsonUtils.toJson(sites));
                	   		SiteForm oldSiteForm = new SiteForm();
                	   		oldSiteForm.setSite(old);
                   			// The old master is serialised through a SiteForm;
                   			// propagateLocalizedChanges later rebuilds it from the oldSiteJSON
                   			// parameter to compute the same diff.
                   			request.setAttribute(BEAN_OLD_SITE_JSON,oldSiteForm.getJson());                   			
                   			// The master vpath is sent back so the propagation request can name it
                   			// in its siteVPath parameter.
                   			request.setAttribute(BEAN_SITE_VPATH,siteForm.getVpath());
                   		}
                	}                	
                }else{                	
                	businessSiteIfc.updateSite(siteForm);
                }               
                
                // Success attributes are set only when no exception was thrown by the update.
                request.setAttribute(BEAN_SITE_NAME, siteForm.getSite().getName());
                request.setAttribute(BEAN_START_PAGE, siteForm.getSite().getStartPage());
                request.setAttribute("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_SITE_PROPERTIES_SUCCESS));
                request.setAttribute("Header", getMessage(request, MESSAGE_RESOURCE_SITE_PROPERTIES_HEADER));
            }
        }
        catch (BusinessException e) {
            String errorMessageKey;
            // Same mapping as createSite for duplicates, plus a login-page-required case; unmapped
            // codes are logged and get the generic update error.
            if ( BusinessErrors.DUPLICATE_SITE == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_CREATE_DUPLICATE_ERROR;
            }
            else if(BusinessErrors.DUPLICATE_DIRECTORY == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DIRECTORY_ERROR;
            }
            else if (BusinessErrors.DUPLICATE_DOMAIN == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_DUPLICATE_DOMAIN_ERROR;
            }
            else if (e.getErrorCode() == BusinessErrors.LOGIN_PAGE_REQUIRED) {
                errorMessageKey = MESSAGE_RESOURCE_SITE_LOGIN_REQUIRED_ERROR;
            }
            else {
                mLogger.error("error updating site", e);
                setStackTrace(request, e);
                errorMessageKey = MESSAGE_RESOURCE_SITE_UPDATE_ERROR;
            }
            // The chosen key goes into the updateError slot, which siteProperties' view reads from
            // the saved messages.
            messages.put("updateError", errorMessageKey);
        }
        catch (Exception e) {
            mLogger.error("error updating site", e);
            setStackTrace(request, e);
            messages.put("updateError", MESSAGE_RESOURCE_SITE_UPDATE_ERROR);
        }
        if (!messages.isEmpty()) {
        	saveMessages(request, messages);
        }
        
        // Both success and error paths end by reloading the site and rendering the properties
        // form, which may add its own selectError.
        return siteProperties(siteForm, request, response);
    }


    /**
     * Get the default app type
     * 
     * @return the default {@link ApplicationType}
     */
    public ApplicationType getDefaultApplicationType() {
        SeedDal dal = SeedDal.getInstance();
        // Falls back to java when no default preview server exists; ApplicationType.valueOf throws
        // IllegalArgumentException for a type name that is not an enum constant.
        return dal.getDefaultPreviewServer() != null ? ApplicationType.valueOf(dal.getDefaultPreviewServer()
                .getApplicationType()) : ApplicationType.java;

    }


    /**
     * Get the supported application types
     * 
     * @return List of types the Server supports
     */
    public List getSupportedApplicationTypes() {
        // Sized to the number of ApplicationType constants, the most entries the loop can add from
        // distinct keys.
        List applicationTypes = new ArrayList(ApplicationType.values().length);
        SeedDal dal = SeedDal.getInstance();
        // Each preview-server key must be an ApplicationType constant name, since valueOf converts
        // it.
        for (String applicationType : dal.getPreviewServers().keySet()) {
            if (applicationType.equals("dotnet")) {
                // dotnet is only supported on Windows
                if (File.separatorChar == '\\') {
                    applicationTypes.add(ApplicationType.valueOf(applicationType));
                }
            }
            else {
                applicationTypes.add(ApplicationType.valueOf(applicationType));
            }
        }
        return applicationTypes;
    }
    
    
    /**
     * Builds one selected LocaleOption per child site, enabled only when the child's site file is
     * writable; on any exception it logs and returns the options added so far.
     */
    private List<LocaleOption> getRenditionSites(String vpath,BusinessSite businessSite,LiveSiteContext context){
    	List<LocaleOption> options = new ArrayList<>();
    	try {            
            List<Site> sites = businessSite.getChildSites(vpath).getPackage();
            for (Site site : sites) {
            	// The writability check is made on the child's site file, found through its vpath.
            	CSSimpleFile file = getFile(context, VPathHelper.getInstance().getSiteFileVPath(site.getVPath()));
            	boolean isEditable = file.isWritable();
            	// The option carries the child's locale when editable, or the non-editable message
            	// key otherwise.
            	String message = isEditable ? site.getLocale() : MESSAGE_RESOURCE_SITE_PROPAGATION_NONEDITABLE;
            	LabelValueBean lvbean = new LabelValueBean(site.getName(),site.getVPath());
                LocaleOption option = new LocaleOption(lvbean, message);
                option.setSelected(true);
                option.setEnabled(isEditable);
                options.add(option);
            }	            
        }
        catch (Exception e) {
        	mLogger.error("An error occurred while getting the rendition sites for the site.",e);
        	
        }
    	return options;
    }
    
    
    /**
     * Returns page types as JSON text, the workarea data model, the supported application types
     * and the default type in one responseData payload; the workarea_vpath parameter is used as
     * given, not reduced to an area vpath.
     */
    public String getNewSiteDataModel(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
        	String areaVPath = request.getParameter("workarea_vpath");
        	Map<String, Object> model = new HashMap<>();
        	new SiteForm();
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();
            model.put(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(areaVPath)));
            model.put(BEAN_WORKAREA_DATA_MODEL, getWorkareaDataModel(request, response, areaVPath));
            model.put(BEAN_APPLICATION_TYPES, getSupportedApplicationTypes());
            model.put(BEAN_DEFAULT_APPLICATION_TYPE, getDefaultApplicationType());    
    	
            return jsonResponse(request, response, BEAN_RESPONSE_DATA, model, null);
        }
        catch (Exception e) {
            HashMap<String, String> messages = new HashMap<>();
            // Any failure, including in building the workarea model, yields the single key
            // Site.Error.Workarea.
            messages.put("insertError", "Site.Error.Workarea");
            mLogger.error("Failed to get workarea info",e);
            return jsonResponse(request, response, messages);
        }
    }
    
    @RequestMapping("/getWorkareaInfo")
    public String getWorkareaInfo(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
        	// The incoming vpath is reduced to its area vpath before the model is built.
        	String areaVPath = VPathHelper.getInstance().getAreaVPath(request.getParameter("areaVPath"));
            Map<String, Object> workareaDataModel = getWorkareaDataModel(request, response, areaVPath);
            // The model map is returned under responseData, the same shape used by
            // getNewSiteDataModel.
            return jsonResponse(request, response, BEAN_RESPONSE_DATA, workareaDataModel, null);
        }
        catch (Exception e) {
            HashMap<String, String> messages = new HashMap<>();
            messages.put("insertError", "Site.Error.Workarea");
            mLogger.error("Failed to get workarea info",e);
            return jsonResponse(request, response, messages);
        }
    }
    
    @RequestMapping("/propagateLocalizedChanges")
    public String propagateLocalizedChanges(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	// Only one key is ever added, under updateError, when at least one site fails.
    	HashMap<String, String> messages = new HashMap<>();
        LiveSiteContext lsContext= LiveSiteContext.getInstance(request, response);
        BusinessSite businessSiteIfc = lsContext.getBusinessSite();   
        // Parameter names match the attributes updateSite sets: siteVPath for the master and
        // oldSiteJSON for its previous state, with translationLocales carrying the chosen child
        // vpaths.
        String masterSiteVPath = request.getParameter(BEAN_SITE_VPATH);
        String[] sitesVpaths = request.getParameterValues(BEAN_SELECTED_LOCALES);    
        StringBuffer failureSites = new StringBuffer();
        if(mLogger.isDebugEnabled())
        mLogger.debug("selected sites::"+sitesVpaths);
        // With no site selected, nothing is read or written and the success status is returned.
        if(sitesVpaths != null && sitesVpaths.length > 0){
        	// The master as stored now is the new state; the old state comes from the JSON sent
        	// back by the client.
        	Site masterSite = businessSiteIfc.getSite(masterSiteVPath);        	
        	String siteJSON =request.getParameter(BEAN_OLD_SITE_JSON); 
        	SiteForm oldMasterSiteForm = new SiteForm();
        	oldMasterSiteForm.setJson(siteJSON); 
        	Site oldMasterSite = oldMasterSiteForm.getSite();
        	// One propagator serves every selected site, since the old and new master states are
        	// the same for all of them.
        	SitePropagator propagator = new SitePropagator(oldMasterSite, masterSite);
	        // Each site is handled in its own try block, so one failure does not stop the rest.
	        for(String siteVPath : sitesVpaths){
	        	try {
	        		Site localizedSite = businessSiteIfc.getSite(siteVPath);
	        		// The site file is written only when propagateLocalizedChanges returns true
	        		// for this site.
	        		if(propagator.propagateLocalizedChanges(localizedSite)){
	        			// The target file is default.site inside the child's site vpath.
	        			CSVPath siteFileVPath = new CSVPath(VPathHelper.getInstance().getSiteVPath(siteVPath)).concat("default.site");
	        			CSSimpleFile file = getFile(lsContext,siteFileVPath.toString());
	        			businessSiteIfc.saveSiteFile(localizedSite, file);
	        		}
	        	}catch(Exception e) {
	        		mLogger.error("Changes are not updated for "+siteVPath,e);	        		
	        		// Failed site names are gathered with <br/> separators, but only the buffer's
	        		// length is checked below.
	        		failureSites.append("<br/>"+VPathHelper.getInstance().getSiteName(siteVPath));
	        	}
	        }        	
        }
        // Any failure returns the propagation error key; otherwise the response carries STATUS
        // with no data.
        if(failureSites.length()>0){        	
        	messages.put("updateError", MESSAGE_RESOURCE_SITE_PROPAGATION_ERROR);
        	return jsonResponse(request, response, messages);
        }        
        return jsonResponse(request, response, "STATUS", null, null);
    }
}
