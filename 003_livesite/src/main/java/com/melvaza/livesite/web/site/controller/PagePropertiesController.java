/*
 * Spring MVC controller behind the page properties screen, for both pages and templates.
 * propertiesForm loads the page and its site, fills the form with the page's properties and the
 * session's grid preferences, and sets the request attributes the view reads. saveProperties
 * checks the title, saves the properties through the business layer, and updates the preview site
 * and grid preferences. It then passes its messages map to propertiesForm, which reloads the page
 * and renders the same view. Message arguments travel in the inherited errorMessageArguments
 * field, which saveProperties replaces and propertiesForm creates only if it is null.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.text.StringUtil;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.PagePropertiesForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * @exclude
 *
 * Controller class for the page properties screen, which can be used to update the page settings like
 * Name/Title/Metadata etc.
 */
@Controller
@RequestMapping("/site/page/edit/")
public class PagePropertiesController extends LivesiteController {

    /**
     * Request attribute names the view reads; flag attributes such as CanBePrivate or
     * closeSettingsWindow are set to "yes" only when their condition holds and are otherwise left
     * unset.
     */
    protected static final String BEAN_CAN_BE_PRIVATE = "CanBePrivate";
    protected static final String BEAN_RELOAD_PALETTE_WINDOW = "ReloadPaletteWindow";
    protected static final String BEAN_ESCAPED_PAGE_NAME = "escapedPageName";
    private static final String BEAN_IS_TEMPLATE = "isTemplate";
    private static final String BEAN_SITES = "sites";
    private static final String PAGE_NAME = "pageName";
    protected static final String BEAN_CLOSE_WINDOW = "closeSettingsWindow";

    protected static final String BEAN_SITE_VPATH = "siteVPath";
    protected static final String BEAN_AREA_VPATH = "areaVPath";

    private static final String BEAN_PAGE_TYPES = "pageTypes";
    private static final String BEAN_HAS_FIXED_LAYOUT = "hasFixedLayout";
    protected static final String BEAN_PAGE_LOCALE = "localeLabel";
    /**
     * Message keys; the fixed-layout-canvas key is paired with two arguments, the exception
     * message and a store : branch : area : site label.
     */
    private static final String MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES = "PageEdit.Error.Preferences.Update";
    private static final String MESSAGE_RESOURCE_ERROR_GET_PROPERTIES = "PageEdit.Error.Properties";
    private static final String MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE = "PageEdit.Error.FixedLayoutCanvasUnavailable";

    /**
     * Stored in the form as its method; the value matches the /saveProperties mapping below.
     */
    private static final String METHOD_SAVE_PROPERTIES = "saveProperties";

    private static final String TARGET_PROPERTIES_FORM = "pagePropertiesForm";

    /**
     * Set only after a successful save, and only when the business layer returns non-null
     * undo/redo JSON.
     */
    private static final String BEAN_UNDO_REDO_DATA_MODEL = "undoRedoDataModel";
    /**
     * Resolved to a localized label and passed as the first argument of the title validation
     * messages.
     */
    private static final String PAGE_PROPERTIES_PAGETITLE = "PageEdit.PageProperties.PageTitle";
    /**
     * Renders the properties form for a PagePropertiesForm instance.
     *
     * @param pagePropertiesForm Form that holds the properties being edited
     * @param request            The HttpServletRequest
     * @param response           The HttpServletResponse
     * @param messages           Messages to be shown on the form
     * @return The Freemarker target
     * @throws IOException      If something goes wrong during template processing
     * @throws ServletException If something goes wrong during template processing
     */
    @RequestMapping("/propertiesForm")
    private String propertiesForm(@ModelAttribute(TARGET_PROPERTIES_FORM) PagePropertiesForm pagePropertiesForm,
                                  HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        // Entry point with an empty messages map, so only errors raised while loading are shown.
        return propertiesForm(pagePropertiesForm, request, response, new HashMap<String, String>());
    }

    /**
     * Shared rendering path; messages may already hold entries from saveProperties, and a
     * non-empty map is saved with errorMessageArguments at the end. The same view name is returned
     * on success and on failure.
     */
    private String propertiesForm(PagePropertiesForm pagePropertiesForm,
                                  HttpServletRequest request, HttpServletResponse response, Map<String, String> messages)
            throws IOException, ServletException {
        try {
            Site site;
            PageProperties pageProps;
            // Retrieve the Session object and the preferences from it
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Session session = lsContext.getSession();
            Preferences preferences = session.getPreferences();
            
            // Get an instance of the business model objects for the site and page types
            BusinessSite businessSite = lsContext.getBusinessSite();
            BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();
            // Load the page and its site
            Page page = lsContext.getBusinessPage().getPage(pagePropertiesForm.getVpath());
            site = lsContext.getBusinessSite().getSite(page.getSiteVPath());

            final PageProperties pageProperties = page.getProperties();
            pagePropertiesForm.setMethod(METHOD_SAVE_PROPERTIES);

            // The form is filled from the stored page, so values submitted to saveProperties are
            // replaced by what the business layer now holds.
            pagePropertiesForm.setPageProperties(pageProperties);
            pagePropertiesForm.setIsPrivate(page.getIsPrivate());
            // Initialize the gridSize, showGrid, showResolutionGuideLines, snapComponentsToGrid fields using the values
            // in the preferences object
            pagePropertiesForm.setGridSize(preferences.getGridSize());
            pagePropertiesForm.setShowGrid(preferences.getShowGrid());
            pagePropertiesForm.setShowResolutionGuideLines(preferences.getShowResolutionGuideLines());
            pagePropertiesForm.setSnapComponentsToGrid(preferences.getSnapComponentsToGrid());
			// The template flag is exposed as the string "true" or "false".
			boolean isTemplate = page.getIsTemplate();
			request.setAttribute(BEAN_IS_TEMPLATE, String.valueOf(isTemplate));
			request.setAttribute(PAGE_NAME, page.getName());
			
			// A page that is the site's login page or error page cannot be made private, so the
			// flag is left unset for them.
			if ((!site.getLoginPage().equals(page.getVPath())) && (!site.getErrorPage().equals(page.getVPath()))) {
				request.setAttribute(BEAN_CAN_BE_PRIVATE, "yes");
			}			
			if (page.hasFixedLayout()) 
				request.setAttribute(BEAN_HAS_FIXED_LAYOUT, "yes");

			// Resources and meta tags on the form's properties are replaced by combinations of
			// site-level and page-level values.
			pageProps = pagePropertiesForm.getPageProperties();
			pageProps.setResources(Resource.getCombinedResources(site, page
					.getProperties()));
			pageProps.setMetaTags(PageMetaTag.getCombinedMetaTags(site, pageProps));
            // Templates get the regular sites of the same store as preview choices, and the form's
            // site vpath is set to the current site; the sites attribute is set only for a
            // non-empty list. Regular pages get a locale label instead.
            if (isTemplate) {
                pagePropertiesForm.setSiteVpath(site.getVPath());
                List sites = new BeanList();
				sites = businessSite.getAvailableRegularSites(VPathHelper
						.getInstance().getStoreName(
								pagePropertiesForm.getVpath()));
				if (sites != null && sites.size() > 0) {
					request.setAttribute(BEAN_SITES, sites);
				}
            } else {     
			    request.setAttribute(BEAN_PAGE_LOCALE, getPageLocale(lsContext, page.getVPath()));
            }

			request.setAttribute(BEAN_SITE_VPATH, site.getVPath());
			// The area vpath is derived from the site's path through CSVPath.getArea.
			request.setAttribute(BEAN_AREA_VPATH, new CSVPath(site.getPath()).getArea().toString());
			// Page types are serialized to JSON, filtered by the site, the page properties and the
			// template flag.
			request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(site, page.getProperties(), isTemplate)));

        }
        catch (BusinessException e) {
            // An invalid file produces a label built from the form's site vpath, "store : branch :
            // area : site", shown with the exception message; the argument map is created here if
            // no earlier call set it.
            if (e.getErrorCode() == BusinessErrors.INVALID_FILE) {
            	CSVPath vpath = new CSVPath(pagePropertiesForm.getSiteVpath());
            	String label = vpath.getStoreName() + " : " + vpath.getBranchName() +  " : " + 
            			vpath.getAreaName() + " : " +
						VPathHelper.getInstance().getSiteName(pagePropertiesForm.getSiteVpath());
                messages.put("updateError",MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE);
                if (errorMessageArguments == null) {
                    errorMessageArguments = new HashMap<String, Object[]>();
                }
                errorMessageArguments.put("updateError", new Object[]{e.getMessage(), label});
            }
            else {
            	messages.put("updateError", MESSAGE_RESOURCE_ERROR_GET_PROPERTIES);
            }
            // On either failure the site and area vpath attributes are set to empty strings so the
            // view still finds them.
            setStackTrace(request, e);
            request.setAttribute(BEAN_SITE_VPATH, "");
			request.setAttribute(BEAN_AREA_VPATH, "");
        } catch (RuntimeException rte) {
            setStackTrace(request, rte);
            messages.put("updateError", MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES);
            request.setAttribute(BEAN_SITE_VPATH, "");
			request.setAttribute(BEAN_AREA_VPATH, "");
		}
        if (!messages.isEmpty()) {
            saveMessages(request, messages, errorMessageArguments);
        }
        return "/Site/Page/Edit/PagePropertiesForm";
    }

    /**
     * Saves the properties of the page/template. Then sets the request attributes and calls the propertiesForm method
     * that renders the properties form for the PagePropertiesForm instance.
     *
     * @param pagePropertiesForm Form that holds the properties being edited
     * @param request            The HttpServletRequest
     * @param response           The HttpServletResponse
     * @return The Freemarker target
     * @throws IOException      If something goes wrong during template processing
     * @throws ServletException If something goes wrong during template processing
     */
    @RequestMapping("/saveProperties")
    public String saveProperties(@ModelAttribute(TARGET_PROPERTIES_FORM) PagePropertiesForm pagePropertiesForm,
                                 HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        // The argument map is replaced on each save, so arguments left from an earlier request are
        // not reused.
        HashMap<String, String> messages = new HashMap<String, String>();
        errorMessageArguments = new HashMap<String, Object[]>();
        String pageTitle = getMessage(request, PAGE_PROPERTIES_PAGETITLE);
        // An empty title gives the required message and one longer than PAGETITLE_MAX_LENGTH gives
        // the maxlength message; both use the key "error_occured", so at most one title error is
        // reported.
        if(pagePropertiesForm.getPageProperties().getTitle().isEmpty()) {
            errorMessageArguments.put("error_occured", new Object[]{pageTitle});
            messages.put("error_occured", "Global.JavascriptError.required");
        } else if(pagePropertiesForm.getPageProperties().getTitle().length() > PAGETITLE_MAX_LENGTH) {
            errorMessageArguments.put("error_occured", new Object[]{pageTitle, PAGETITLE_MAX_LENGTH});
            messages.put("error_occured", "Global.JavascriptError.maxlength");
        }
        // Only a valid title reaches the business layer.
        if (messages.isEmpty()) {
            try {
                // Retrieve the LiveSite context
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                // Save the PageProperties
                BusinessPage pageIfc = lsContext.getBusinessPage();
                // The site is resolved from the form's site vpath; it is passed to
                // setPageProperties and used later for the login and error page check.
                Site site = lsContext.getBusinessSite().getSite(pagePropertiesForm.getSiteVpath());
                pageIfc.setPageProperties(pagePropertiesForm.getVpath(), pagePropertiesForm.getIsPrivate(), pagePropertiesForm.getPageProperties(), site);

                // The page is read again after saving, so its name and template flag reflect the
                // stored state.
                Page page = pageIfc.getPage(pagePropertiesForm.getVpath());
                request.setAttribute(PAGE_NAME, page.getName());
                Preferences prefs;
                // For templates the preferences are reloaded before the preview site is changed,
                // so the change is applied to a fresh copy.
                if (page.getIsTemplate()) {            	
                
                	// Reload the preferences
                    lsContext.getBusinessPreferences().loadPreferences();
                    prefs = lsContext.getSession().getPreferences();

					/*
                     If this template is fixed layout, only update the preview site when the canvas path is valid in
					the workarea of the selected site.
					*/
                    PageLayoutConfigInfo pageInfo = page.getProperties().getPageLayoutConfigInfo();
                    // For a fixed-layout template the preview site is changed only when the canvas
                    // path is valid in the selected site's workarea; otherwise the preview site
                    // stays as it was and no message is added.
                    if (pageInfo.isFixedLayoutId()) {
					   String selectedWAPath = VPathHelper.getInstance().getAreaVPath(pagePropertiesForm.getSiteVpath());
					   String layoutCanvasPath = pageInfo.getFixedLayoutCanvasPath();
                       CsFixedLayoutCanvasLoader fxLoader = new CsFixedLayoutCanvasLoader(selectedWAPath, lsContext.getCSClient());
					   if (fxLoader != null && fxLoader.validCanvasPath(layoutCanvasPath)) {
                         prefs.setPreviewSiteVPath(pagePropertiesForm.getVpath(),pagePropertiesForm.getSiteVpath());
                         lsContext.getBusinessPreferences().updatePreferences(prefs);
                      }
                    }
                    else {
                      // Update the site choice in preferences                      
                      prefs.setPreviewSiteVPath(pagePropertiesForm.getVpath(),pagePropertiesForm.getSiteVpath());
                      lsContext.getBusinessPreferences().updatePreferences(prefs);
                    }
                } else {
                    prefs = lsContext.getSession().getPreferences();
                }
                // Update the gridSize, showGrid, showResolutionGuideLines, snapComponentsToGrid values in the preferences
                prefs.setGridSize(pagePropertiesForm.getGridSize());
                prefs.setShowGrid(pagePropertiesForm.getShowGrid());
                prefs.setShowResolutionGuideLines(pagePropertiesForm.getShowResolutionGuideLines());
                prefs.setSnapComponentsToGrid(pagePropertiesForm.getSnapComponentsToGrid());
                if (pagePropertiesForm.getSaveAsPreferredSettings()) {                    
                	// Save the preferences with the updated grid settings
                	lsContext.getBusinessPreferences().updatePreferences(prefs);
                }
                // Tells the view to reload the palette and, when requested, to close the settings
                // window after the update.
                if (messages.isEmpty()) {
                    // Tell the view to reload the palette window
                    request.setAttribute(BEAN_RELOAD_PALETTE_WINDOW, "yes");
                    // The page name is passed through StringUtil.escapeChar twice, first for
                    // backslash and then for the single quote, before the view uses it.
                    request.setAttribute(BEAN_ESCAPED_PAGE_NAME, StringUtil.escapeChar(StringUtil.escapeChar(page.getName(), "\\" ), "'"));
                    if (pagePropertiesForm.getCloseAfterUpdate()) {
                        request.setAttribute(BEAN_CLOSE_WINDOW, "yes");
                    }
                }
				// The same login/error page rule as in propertiesForm decides whether the page can
				// be made private.
				if ((!site.getLoginPage().equals(page.getVPath()))
						&& (!site.getErrorPage().equals(page.getVPath()))) {
					request.setAttribute(BEAN_CAN_BE_PRIVATE, "yes");
				}

				// The undo/redo data for the page is exposed only when the business layer returns
				// it.
				String undoRedoDataModel = lsContext.getBusinessPage()
						.getUndoRedoDataModelJson(page.getVPath());

				if (undoRedoDataModel != null) {
					request.setAttribute(BEAN_UNDO_REDO_DATA_MODEL,
							undoRedoDataModel);
				}

			} catch (BusinessException e) {
				// The update error stays in messages, and propertiesForm saves it when it renders.
				setStackTrace(request, e);
				messages.put("updateError",
						MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES);
			}
		} else {
			// Validation failures are saved here, with their arguments when any were set.
			if (errorMessageArguments.isEmpty()) {
				saveMessages(request, messages);
			} else {
				saveMessages(request, messages, errorMessageArguments);
			}
		}
		// Successful and failed saves both render through propertiesForm, which reloads the page
		// and saves any messages.
		return propertiesForm(pagePropertiesForm, request, response, messages);
	}
}
