package com.melvaza.livesite.web.site.action;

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
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.PagePropertiesForm;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Action class to process Page Properties actions - view, save. <br>
 * 
 * Form actions come throught the 'method' field, whose value is a part of the 
 *  action parameters.  Form buttons and links send an event which causes processing as follows:<br>
 * (1) Action URL + Method-specific parameters --&gt;<br>
 * (2) ActionServlet -&gt;<br>
 * (3) <b>PagePropertiesAction</b> for the specific method (see, [[Page.Properties(...]]) --[[business
 * methods]]-Struts--&gt;<br>
 * (4) Appropriate forward in PagePropertiesForm --&gt;<br>
 * (5) JSP view. <br>
 */

public class PagePropertiesAction extends LivesiteAction
{
    // ** View beans **
	/** property bean for indicating page is private **/
	protected static final String BEAN_CAN_BE_PRIVATE = "CanBePrivate";
    
    /** view attribute to indiceate reload of pallette **/
    protected static final String BEAN_RELOAD_PALETTE_WINDOW = "ReloadPaletteWindow";

    /** Property bean escapedPageName */
    protected static final String BEAN_ESCAPED_PAGE_NAME = "escapedPageName";

    /** property bean for indicating page is template **/
    private static final String BEAN_IS_TEMPLATE = "isTemplate";

    /** property bean for list of all sites **/
    private static final String BEAN_SITES = "sites";
    
    /** property bean for the page name **/
    private static final String PAGE_NAME = "pageName";

    /** property bean for indicating the properties wingow should close **/
    protected static final String BEAN_CLOSE_WINDOW = "closeSettingsWindow";
    
    /** property bean containing the page's siteVPath **/
    protected static final String BEAN_SITE_VPATH = "siteVPath";
    
    /** property bean containing the page's workarea vpath **/
    protected static final String BEAN_AREA_VPATH = "areaVPath";

    /** Property bean for page types */
    private static final String BEAN_PAGE_TYPES = "pageTypes";
    
    /** property bean for determining if a page has a fixed layout template **/
	private static final String BEAN_HAS_FIXED_LAYOUT = "hasFixedLayout";

    /** property bean for locale label **/
    protected static final String BEAN_PAGE_LOCALE = "localeLabel";
    
   
    // ** error codes passed via exceptions - used by code which catches these exceptions and produces
    // corresponding
    /** error string for preferences update error **/
    private static final String MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES = "PageEdit.Error.Preferences.Update";
    
    /** error on getting properties **/
    private static final String MESSAGE_RESOURCE_ERROR_GET_PROPERTIES = "PageEdit.Error.Properties";
    
    /** error if reuqested fixed layout canvas is not available for a given area **/
	private static final String MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE = "PageEdit.Error.FixedLayoutCanvasUnavailable";

	/** constant for saveProperties form */
    private static final String METHOD_SAVE_PROPERTIES= "saveProperties";
    
    // ** target forward constants
    /** property target for page properties form **/
    private static final String TARGET_PROPERTIES_FORM = "pagePropertiesForm";
    
    /** property bean containing the page's undo/redo data model as JSON */
    private static final String BEAN_UNDO_REDO_DATA_MODEL = "undoRedoDataModel";

    /**
     * Action to load a form for page properties editing.<br>
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * 
     * @return Forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     * 
     */
    public ActionForward propertiesForm(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // This public entry point only fills the form from the stored page and the session
        // preferences. The shared helper below then adds the view beans, so errors from both
        // stages end up in this one message collection.
        ActionMessages messages = new ActionMessages();
        PagePropertiesForm pagePropertiesForm = (PagePropertiesForm)form;
        
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Session s = lsContext.getSession();
            Preferences preferences = s.getPreferences();
            
            Page page = lsContext.getBusinessPage().getPage(pagePropertiesForm.getVpath());
            PageProperties pageProperties = page.getProperties();
            Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
            
            // The next submit of this form dispatches to saveProperties.
            pagePropertiesForm.setMethod(METHOD_SAVE_PROPERTIES);
            pagePropertiesForm.setPageProperties(pageProperties);
            pagePropertiesForm.setIsPrivate(page.getIsPrivate());
            // The four grid fields start from the session preferences, not from the page, so they
            // show the user's current editor settings.
            pagePropertiesForm.setGridSize(preferences.getGridSize());
            pagePropertiesForm.setShowGrid(preferences.getShowGrid());
            pagePropertiesForm.setShowResolutionGuideLines(preferences.getShowResolutionGuideLines());
            pagePropertiesForm.setSnapComponentsToGrid(preferences.getSnapComponentsToGrid());
            
            request.setAttribute(PAGE_NAME, page.getName());
            
            // page can't be private it it is either the login or the error page
            if(!site.getLoginPage().equals(page.getVPath()) && !site.getErrorPage().equals(page.getVPath()))
            {
            	// The view treats only the presence of "yes" as permission. For the login or error
            	// page the attribute is never set.
            	request.setAttribute(BEAN_CAN_BE_PRIVATE, "yes");
            }
        }
        catch (BusinessException e)
        {
            // No rethrow here: the helper still runs after this failure, so the form is displayed
            // with the message rather than an error page.
            setStackTrace(request, e);
            messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GET_PROPERTIES));
        }
        
        // Both the initial load and the save end in this helper, so every redisplay goes through
        // the same bean setup.
        return this.propertiesForm(mapping, form, request, response, messages);
    }
    
    /**
     * Private helper method to fill in the pages properties form
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * @param messages collection to log errors that may happen in the process
     * 
     * @return forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException in case of errors your code doesn't handle properly
     */
    private ActionForward propertiesForm(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response,
            ActionMessages messages) 
        throws IOException, ServletException
    {
        PagePropertiesForm pagePropertiesForm = (PagePropertiesForm)form;
        
        try
        {
        	LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        	BusinessSite businessSite = lsContext.getBusinessSite();
        	
        	BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();
        	
            // The page is read again from its vpath, so after a save the view reflects what was
            // stored, not what was submitted.
            Page page = lsContext.getBusinessPage().getPage(pagePropertiesForm.getVpath());
            boolean isTemplate = page.getIsTemplate();
            // Stored as the string "true" or "false", unlike the "yes" or absent flags used
            // elsewhere.
            request.setAttribute(BEAN_IS_TEMPLATE, String.valueOf(isTemplate));
            
            if (page.hasFixedLayout())
            {
            	request.setAttribute(BEAN_HAS_FIXED_LAYOUT, "yes");
            }
            
            Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
            
            //replace resources with site and page resources (site over-writing page)
            PageProperties pageProps = pagePropertiesForm.getPageProperties();
            // Resources come from the stored page properties, but the meta tags on the next line
            // merge the site with the form's properties. Meta tags submitted on a save therefore
            // survive the redisplay.
            pageProps.setResources(Resource.getCombinedResources(site, page.getProperties()));
            pageProps.setMetaTags(PageMetaTag.getCombinedMetaTags(site, pageProps));
            
            //TEMPLATE
            if (isTemplate)   
            {
            	// A template's own site goes into the form. saveProperties later reads it as the
            	// preview site for the template.
            	pagePropertiesForm.setSiteVpath(site.getVPath());

            	// get the template sites list, if the page is a template
            	List sites = new BeanList();
                sites = businessSite.getAvailableRegularSites(VPathHelper.getInstance().getStoreName(pagePropertiesForm.getVpath()));
                
                // The sites bean is set only for a non-empty list; with no regular sites the view
                // sees no attribute at all.
                if (sites != null && sites.size() > 0)
                {
                    request.setAttribute(BEAN_SITES, sites);
                }
            }
            else
            {
            	// The locale label is computed only for non-template pages.
            	request.setAttribute(BEAN_PAGE_LOCALE, getPageLocale(lsContext, page.getVPath()));
            }
            
            request.setAttribute(BEAN_SITE_VPATH, site.getVPath());
            CSVPath wavpath = new CSVPath( site.getPath() );
            // The area vpath is taken from the site's path, so it names the site's area, not
            // necessarily the page's.
            request.setAttribute(BEAN_AREA_VPATH, wavpath.getArea().toString());

            // The page-type list depends on the site, the stored properties and the template flag,
            // and reaches the view as JSON.
            request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(
            		businessPageTypes.getPageTypes(site, page.getProperties(), isTemplate)));
            
        }
        catch (BusinessException e)
        {
        	// Only error code 41 gets the canvas-unavailable message. Its arguments are the
        	// exception text and a "store : branch : area : site" label built from the form's site
        	// vpath. Every other business error gets the generic properties message.
        	if (e.getErrorCode() == BusinessErrors.INVALID_FILE)
        	{
        		CSVPath vpath = new CSVPath(pagePropertiesForm.getSiteVpath());
        		String label = vpath.getStoreName() + " : " +  vpath.getBranchName() + " : " + vpath.getAreaName() + " : " + VPathHelper.getInstance().getSiteName(pagePropertiesForm.getSiteVpath());
        		
        		messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_FIXED_LAYOUT_CANVAS_UNAVAILABLE, e.getMessage(),label));
        	}
        	else
        	{
        		messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GET_PROPERTIES));
        	}
            setStackTrace(request, e);
            // The view always reads both vpath beans, so on failure they are set to empty strings
            // rather than left unset.
            request.setAttribute(BEAN_SITE_VPATH, "");
            request.setAttribute(BEAN_AREA_VPATH, "");
        }
        catch (RuntimeException rte)
        {
            setStackTrace(request, rte);
            // Any unchecked failure while building the view is reported under the
            // preferences-update message key.
            messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES));
            request.setAttribute(BEAN_SITE_VPATH, "");
            request.setAttribute(BEAN_AREA_VPATH, "");
        }
        
        // Messages are saved only when present, so an error-free pass leaves any earlier saved
        // messages untouched.
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        
        return mapping.findForward(TARGET_PROPERTIES_FORM);
    }
    
    /**
     * <P> 
     * Action to save properties of a page - automatically calls <i>properties</i> after dispatching into proper
     * business method of the Struts action instance.<br>
     * </P>
     * 
     * 
     * @param mapping Struts action mapping associated with this call
     * @param form Struts action form associated with this call
     * @param request HTTP request
     * @param response HTTP reply
     * 
     * @return forwarding object.
     * @throws IOException in case of IO failure (exception produced by the BL may contain inner IOException)
     * @throws ServletException  in case of errors your code doesn't handle properly
     * 
     */
    public ActionForward saveProperties(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        PagePropertiesForm pagePropertiesForm = (PagePropertiesForm)form;
    	// When validation finds errors, nothing is stored. The form is redisplayed by the helper
    	// with those messages.
    	ActionMessages messages = pagePropertiesForm.doValidate(mapping, request);
        
        if (messages.isEmpty())
        {
	        try
	        {
	        	LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            	BusinessPage pageIfc = lsContext.getBusinessPage();
            	// The site comes from the form's site vpath, not from the page's own site path.
            	Site site = lsContext.getBusinessSite().getSite(pagePropertiesForm.getSiteVpath());
            	
            	pageIfc.setPageProperties(pagePropertiesForm.getVpath(), pagePropertiesForm.getIsPrivate(), 
        				pagePropertiesForm.getPageProperties(),site);
            
	            Page page = pageIfc.getPage(pagePropertiesForm.getVpath());
	            request.setAttribute( PAGE_NAME, page.getName());
	            
	            Preferences prefs;
	            // For templates, preferences are reloaded from the store before use, and the
	            // template's preview site is recorded.
	            if (page.getIsTemplate())
	            {
                    lsContext.getBusinessPreferences().loadPreferences();
                    prefs = lsContext.getSession().getPreferences();
                    PageLayoutConfigInfo pageInfo = page.getProperties().getPageLayoutConfigInfo();
	            	
                    // On a fixed-layout template, the preview site is recorded only if the
                    // template's canvas path is valid in the selected site's area. Otherwise the
                    // preview site is left as it was, with no message.
                    if (pageInfo.isFixedLayoutId())
                    {
                        String selectedWAPath = VPathHelper.getInstance().getAreaVPath(pagePropertiesForm.getSiteVpath());
                        String layoutCanvasPath = pageInfo.getFixedLayoutCanvasPath();
                        CsFixedLayoutCanvasLoader fxLoader = new CsFixedLayoutCanvasLoader(selectedWAPath, lsContext.getCSClient());
                        
                        if (fxLoader != null && fxLoader.validCanvasPath(layoutCanvasPath)){
                            prefs.setPreviewSiteVPath(pagePropertiesForm.getVpath(), pagePropertiesForm.getSiteVpath());
                            lsContext.getBusinessPreferences().updatePreferences(prefs);
                        }
                    }
                    else
                    {
                        prefs.setPreviewSiteVPath(pagePropertiesForm.getVpath(), pagePropertiesForm.getSiteVpath());
                        lsContext.getBusinessPreferences().updatePreferences(prefs);
                    }
	            }
	            else
	            {
                    // Non-template pages use the session preferences without reloading them.
                    prefs = lsContext.getSession().getPreferences();
	            }
            	
                // The grid settings are written into prefs on every save. They are persisted only
                // when the user asks for preferred settings.
                prefs.setGridSize(pagePropertiesForm.getGridSize());
                prefs.setShowGrid(pagePropertiesForm.getShowGrid());
                prefs.setShowResolutionGuideLines(pagePropertiesForm.getShowResolutionGuideLines());
                prefs.setSnapComponentsToGrid(pagePropertiesForm.getSnapComponentsToGrid());
                
                if(pagePropertiesForm.getSaveAsPreferredSettings())
                {
                	lsContext.getBusinessPreferences().updatePreferences(prefs);
                }
	            
	            if (messages.isEmpty())
	            {
	            	//always reload the palette window
	            	request.setAttribute(BEAN_RELOAD_PALETTE_WINDOW, "yes");
	            	// The inner call handles backslashes and the outer one single quotes. Swapping
	            	// them would run the backslash pass over the output of the quote pass.
	            	request.setAttribute(BEAN_ESCAPED_PAGE_NAME, StringUtil.escapeChar(StringUtil.escapeChar(page.getName(),"\\"),"'"));

	            	if(pagePropertiesForm.getCloseAfterUpdate())
	            	{
	            		request.setAttribute(BEAN_CLOSE_WINDOW, "yes");
	            	}
	    		}
	            // Same rule as on load: the login and error pages never get the private option.
	            if(!site.getLoginPage().equals(page.getVPath()) && !site.getErrorPage().equals(page.getVPath()))
	            {
	            	request.setAttribute(BEAN_CAN_BE_PRIVATE, "yes");
	            }
	            String undoRedoDataModel = lsContext.getBusinessPage().getUndoRedoDataModelJson(page.getVPath());
	            // The undo/redo bean is omitted when no model exists, so the view must handle its
	            // absence.
	            if(undoRedoDataModel != null)
	            {
	                request.setAttribute(BEAN_UNDO_REDO_DATA_MODEL, undoRedoDataModel);
	            }
	        }
	        catch (BusinessException e)
	        {
	            setStackTrace(request, e);
	            messages.add("updateError", new ActionMessage(MESSAGE_RESOURCE_ERROR_UPDATE_PREFERENCES));
	        }
        }
        
        // A save always ends by redisplaying the form, whether it succeeded, failed validation or
        // failed in the business layer.
        return this.propertiesForm(mapping, form, request, response, messages);
    }
    
}
