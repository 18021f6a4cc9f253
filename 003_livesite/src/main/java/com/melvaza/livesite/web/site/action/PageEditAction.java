/*
 * Struts dispatch action behind the page and template editor: some handlers render the editor,
 * preview, palette and management console views, and the rest answer Ajax calls from an open
 * editor with small XML, JSON or plain-text bodies. Most handlers build a LiveSiteContext from the
 * request and response and work through its BusinessPage and related business objects, keyed by
 * the vpath carried on PageEditForm. Edits live in a per-page temp file; a false verifyChecksum is
 * treated as unsaved changes, savePage and savePageSilent write the edits back through updatePage,
 * and cancelEdit, pageEditDiscardSession and deleteTempFile drop the temp file. Business failures
 * are mostly turned into saved ActionMessages, HTTP 500 replies or error bodies instead of being
 * thrown.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.iw.servlet.IntegratedEditPreviewContext;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.metadata.PageInfo;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.ui.MenuList;
import com.melvaza.livesite.ui.g11n.LocaleOption;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;
import com.melvaza.sharedutils100.codec.URLUTF8Codec;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.util.BooleanContext;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Manage the editing of pages.
 * 
 */

public class PageEditAction extends LivesiteAction
{
    /**
     * Opens the editor frame. It copies the UI flavour and the dialog-mode flag from the request's
     * context set into request attributes, then picks a forward. A ContextValidationException
     * still forwards normally, but with a blank whichUI, dialogMode false and a general error
     * message saved for the view. Only a popwindow value of "false" selects openPageEditNoPop; a
     * missing parameter or any other value keeps the popup forward.
     */
    public ActionForward openPageEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        String popWindow = request.getParameter("popwindow");
        try
        {
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            WhichUIContext context = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);
            request.setAttribute("whichUI",context.getWhichUI());
            BooleanContext dialogModeCtx = (BooleanContext)contextSet.findContext(BooleanContext.class, "dialog_mode");
    		// A missing dialog_mode context and a context with a null flag both count as false, so
    		// the attribute is always a Boolean.
    		request.setAttribute("dialogMode", (dialogModeCtx != null && dialogModeCtx.getFlag() != null)?dialogModeCtx.getFlag().booleanValue():false);
        }
        catch (ContextValidationException cve)
        {
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
            request.setAttribute("whichUI", "");
            request.setAttribute("dialogMode", false);
        }
        
        if (!messages.isEmpty())
        	saveMessages(request,messages);
        
        // The comparison ignores case, so "FALSE" also picks the non-popup forward. The null test
        // comes first so that an absent parameter does not throw.
        if(popWindow!= null && popWindow.equalsIgnoreCase("false"))
        	return mapping.findForward("openPageEditNoPop");
        	
        return mapping.findForward("openPageEdit");
    }
   
    /**
     * Public entry for loading a page into the editor. It starts from an empty message list, so
     * any errors the private overload reports come from this load alone.
     */
    public ActionForward pageLoad(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
    	return pageLoad(mapping, form, request, response, new ActionMessages());
    }
    
    /**
     * Shared by pageLoad and pageEditDiscardSession, which passes in the messages it has already
     * collected. It returns sessionConflict when a temp file with unsaved changes exists. For a
     * template whose fixed-layout canvas is missing, it redirects to page properties. Otherwise it
     * redirects to dispatchPageEdit with vpath, siteVpath and the display flags. Any message in
     * the list, including a discard failure passed in by the caller, also routes to
     * sessionConflict.
     */
    private ActionForward pageLoad(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws IOException, ServletException
    {
        // The form supplies vpath, isTemplate, isUndo and isRedo. The resolved siteVpath is
        // written back onto the same form.
        PageEditForm pageForm = (PageEditForm) form;
        String vpathParam = "vpath";
        boolean isTemplate = pageForm.getIsTemplate();
        
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage pageIfc = lsContext.getBusinessPage();
            BusinessPreferences preferencesIfc = lsContext.getBusinessPreferences();
            
            // A temp file with changes means an earlier editing session was left open. Undo and
            // redo requests skip this test, so they keep working against the temp state without
            // raising a conflict.
            if (pageIfc.tempPageFileExists(pageForm.getVpath()) && !pageForm.getIsUndo() && !pageForm.getIsRedo() && !pageIfc.verifyChecksum(pageForm.getVpath()))
            {
                // we have a session conflict to resolve
                Page page = pageIfc.getPage(pageForm.getVpath());
                
                // get page names to display in session conflict page  
                String pageName = VPathHelper.getInstance().getPageName(request.getParameter(vpathParam));
                // pageName comes from the raw vpath request parameter, while sessionPageName comes
                // from the vpath of the loaded page. The conflict view shows both.
                String sessionPageName = VPathHelper.getInstance().getPageName(page.getVPath());
                request.setAttribute("pageName",pageName);
                request.setAttribute("sessionPageName",sessionPageName);
                request.setAttribute("isTemplate", String.valueOf(page.getIsTemplate()));
                
                return mapping.findForward("sessionConflict");
            }
            
            // Templates are loaded together with a site vpath, so one must be chosen before
            // getPage can be called for them.
            if(isTemplate)
            {
                // This page is a Template so we have to check if we are in Template Preview mode and get the Site V-Path
                String siteVPath = preferencesIfc.getPreviewSiteVPath(pageForm.getVpath());
                // Null and the empty string are both treated as "no preview site selected".
                if (null == siteVPath || "".equals(siteVPath))
                {
                    // We must not be in Template Preview mode, we need the default site for this Template
                    siteVPath = lsContext.getBusinessSite().getCurrentSite(pageForm.getVpath()).getVPath();
                }
                
                Page page = pageIfc.getPage(pageForm.getVpath(), siteVPath);
                
                PageLayoutConfigInfo pageInfo = page.getProperties().getPageLayoutConfigInfo();
                
                // if fixed layout check canvas path exists
                if (pageInfo.isFixedLayoutId())
                {
                    // The canvas is validated against the work area of the chosen site, because
                    // the loader is built from that area path.
                    String selectedWAPath = VPathHelper.getInstance().getAreaVPath(siteVPath);
                    String layoutCanvasPath = pageInfo.getFixedLayoutCanvasPath();
                    CsFixedLayoutCanvasLoader fxLoader = new CsFixedLayoutCanvasLoader(
                            selectedWAPath, 
                            lsContext.getCSClient());
                    if(fxLoader != null && !fxLoader.validCanvasPath(layoutCanvasPath))
                    {
                        // The message carries both the missing canvas path and the site name as
                        // arguments.
                        messages.add("updateError", new ActionMessage("PageEdit.Error.FixedLayoutCanvasUnavailable", layoutCanvasPath, VPathHelper.getInstance().getSiteName(siteVPath)));
                        // The redirect is built by appending query parameters to the configured
                        // forward path. Because every parameter begins with "&", the configured
                        // path must already hold a query string.
                        ActionForward fwd = mapping.findForward("pageProperties");
                        StringBuffer fwdPath = new StringBuffer();
                        fwdPath.append(fwd.getPath());
                        fwdPath.append("&").append("siteVpath");
                        fwdPath.append("=").append(URLUTF8Codec.encodeString(siteVPath));
                        fwdPath.append("&").append("vpath");
                        fwdPath.append("=").append(URLUTF8Codec.encodeString(pageForm.getVpath()));
                        // The pageProperties forward's own redirect flag is kept.
                        return new ActionForward(fwdPath.toString(), fwd.getRedirect());
                    }
                }
                
                // Stored on the form so that the dispatch URL below carries the resolved site.
                pageForm.setSiteVpath(siteVPath);
            }
            else
            {
                // An ordinary page's site is derived from its vpath alone.
                pageForm.setSiteVpath(VPathHelper.getInstance().getSiteVPath(pageForm.getVpath()));
            }
            // Preferences are loaded only when no early forward has been returned, for templates
            // and pages alike.
            preferencesIfc.loadPreferences();
        }
        catch (BusinessException e)
        {
        	mLogger.error("Failed to load page", e);
            // NO_SITES_AVAILABLE gets its own view. Every other business error becomes a general
            // message and continues to the sessionConflict forward below.
            switch(e.getErrorCode())
            {
                case BusinessErrors.NO_SITES_AVAILABLE:
                    return mapping.findForward("noSite");
                default:
                    setStackTrace(request, e);
                    messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
                    break;
            }
        }
        
        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
            // The sessionConflict view also serves as the error display when a load fails.
            return mapping.findForward("sessionConflict");
        }
        
        // Example: the vpath and siteVpath are URL-encoded with URLUTF8Codec, dialogMode is true
        // only for the exact string "true", and a missing done_page yields an empty value rather
        // than "null".
        ActionForward fwd = mapping.findForward("dispatchPageEdit");
        StringBuffer fwdPath = new StringBuffer();
        fwdPath.append(fwd.getPath());
        fwdPath.append("&").append(vpathParam);
        fwdPath.append("=").append(URLUTF8Codec.encodeString(pageForm.getVpath()));
        fwdPath.append("&").append("siteVpath");
        fwdPath.append("=").append(URLUTF8Codec.encodeString(pageForm.getSiteVpath()));
        fwdPath.append("&").append("dialogMode");
        // A boolean literal is appended, so any value other than exactly "true", including an
        // absent parameter, is passed on as false.
        fwdPath.append("=").append("true".equals(request.getParameter("dialogMode")));
        fwdPath.append("&").append("full_redirect");
        fwdPath.append("=").append("true".equals(request.getParameter("full_redirect")));
        fwdPath.append("&").append("done_page");
        fwdPath.append("=").append((null == request.getParameter("done_page")) ? "" : URLUTF8Codec.encodeString(request.getParameter("done_page")));
        
        return new ActionForward(fwdPath.toString(), fwd.getRedirect());
    }
    
    /**
     * Renders either the main editor or the integrated preview for a page or template. Preview
     * mode is chosen by previewEditMode=preview and takes its vpath from
     * IntegratedEditPreviewContext; edit mode first requires a license. The handler then loads the
     * page and fills many request attributes: site and page identity, experiment flags, edit data
     * models, out-of-date warnings, menu layouts and header text. It forwards to pageEdit unless
     * the user has no license or there is no site. On a general error the identity attributes are
     * blanked, but the menus and header are still built.
     */
    public ActionForward pageEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();        
        PageEditForm pageForm = (PageEditForm) form;
        boolean isTemplate = false;
        boolean isEditMode = true;
        
        // Grab the Livesite Context
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        // This context set is reused below for the preview context, the permission states and
        // whichUI.
        ContextSet cs = lsContext.getContextSet();
        
        // Check if we are in Preview Mode
        if ("preview".equals(request.getParameter("previewEditMode")))
        {
            isEditMode = false;
            // The vpath in the preview context takes precedence, so the form is overwritten
            // whenever the two differ.
            IntegratedEditPreviewContext editPreviewCtx = (IntegratedEditPreviewContext) cs.getContext(IntegratedEditPreviewContext.class);
            if (!pageForm.getVpath().equals(editPreviewCtx.getVpath()))
            {
                pageForm.setVpath(editPreviewCtx.getVpath());    
            }
            // previewURL comes from the same preview context as the vpath.
            request.setAttribute("previewURL", editPreviewCtx.getPreviewURL());
        }
        else
        {
            // Check if the user is licensed for Site Publisher
            if (!TeamSiteLicenseUtils.isLicensedForSitePublisher())
                return mapping.findForward("noLicense");
        }
        
        try
        {   
            BusinessPage pageIfc = lsContext.getBusinessPage();
            Page page = null;

            // Templates need a site vpath before they can be loaded. Ordinary pages report their
            // own site after loading.
            if (VPathHelper.getInstance().isTemplate(pageForm.getVpath()))
            {   
                // If no site V-Path given, obtain it from the default site
                if (pageForm.getSiteVpath().length() == 0)
                {
                    // An empty siteVpath on the form falls back to the current site for this
                    // template.
                    String siteVPath = lsContext.getBusinessSite().getCurrentSite(pageForm.getVpath()).getVPath();
                    pageForm.setSiteVpath(siteVPath);    
                }
                
                page = pageIfc.getPage(pageForm.getVpath(), pageForm.getSiteVpath());
            }
            else
            {
                page = pageIfc.getPage(pageForm.getVpath());
                // The page's site is written back to the form, so later steps and the view use the
                // same site.
                pageForm.setSiteVpath(page.getSiteVPath());
            }
            
            // Retrieve Site
            Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
            
            // set page properties
            request.setAttribute("siteName", site.getName());
            request.setAttribute("vpath", page.getVPath());
            request.setAttribute("pageName", page.getName());
            request.setAttribute("localeLabel", getPageLocale(lsContext, page.getVPath()));
            request.setAttribute("pageId", page.getId());
            request.setAttribute("workAreaVpath", VPathHelper.getInstance().getAreaVPath(site.getVPath()));
            request.setAttribute("componentVpath", VPathHelper.getInstance().getComponentStaging());
            // The page width is kept on the form for the editor view.
            pageForm.setPageWidth(page.getProperties().getPageWidth());
            // isTemplate is taken from the loaded page rather than from the vpath test above.
            // After the try block it drives the menus and the header.
            isTemplate = page.getIsTemplate();
            
            // Set Template Site Workarea
            if (isTemplate)
                request.setAttribute("siteWorkareaName", VPathHelper.getInstance().getAreaVPath(site.getVPath()));
            
            // Check if the Optimost stuff is enabled
            if (lsContext.getBusinessOptimost().isEnabled(site) && !isTemplate)
            {
                // The experiment lookup runs only for pages, never for templates, and only when
                // the feature is enabled for the site.
                String vPath = page.getVPath();
                // Check for active Optimost wave only in page view
                BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
                Collection<Experiment> experiments = businessOptimost.getExperimentsByVpath(vPath);
                // Only the first experiment returned for the vpath is examined. Its subject for
                // this page supplies the active wave, and the wave id is set only when a wave is
                // active.
                if (experiments.size() != 0)
                {
                    Experiment e = experiments.iterator().next();
                    Subject s = e.getSubjectByPageVpath(vPath);
                    Wave w = s.getActiveWave("0");
                    if (w != null)
                    {
                        request.setAttribute("optimostWaveId", w.getOptimostId());
                    }
                    // Reported as "yes" only while the experiment status is RUNNING; any other
                    // status gives "no".
                    request.setAttribute("optimostExperimentActive", e.getStatus().equals(Experiment.Status.RUNNING) ? "yes" : "no");
                    if (!isEditMode)
                    {
                        // In preview mode, the edit warning for a page under an experiment is
                        // switched off on the form.
                        pageForm.setIsOptimostEditWarningSuppressed(true);
                    }
                }
                
                // Set Optimost Enabled.
                request.setAttribute("optimostEnabled", "yes");
            }
            
            // Edit mode builds the full editor data. Preview mode only checks whether the user may
            // open the matching edit command.
            if (isEditMode)
            {
                // Check the preview button
                String previewCommandId = (isTemplate) ? "iw.livesite.preview_template" : "iw.livesite.preview_page";
                // Permission is checked against the preview command that matches the page kind.
                request.setAttribute("canPreview", MenuList.getTeamsitePermissionState(previewCommandId, cs));
                
                // Place the Locked State in the form
                Preferences prefs = lsContext.getSession().getPreferences();
                // The locked state is stored per vpath in the session preferences, which
                // setPageLockedState updates.
                pageForm.setPageLockedState(prefs.getPageLockedState(page.getVPath()));
                request.setAttribute("pmc", prefs);

                // Build the Undo/Redo Data Model
                String undoRedo = lsContext.getBusinessPage().getUndoRedoDataModelJson(page.getVPath());
                // The attribute is left unset when there is no undo/redo model, so the view must
                // cope with it being absent.
                if (undoRedo != null)
                {
                    request.setAttribute("undoRedoDataModel", undoRedo);
                }
                
                // Seeds the component palette for this site and page, and stores the returned URL
                // as the form's component URL prefix.
                String url = SeedDal.getInstance().seedPageEditPalette(cs, site, pageForm.getVpath());
                pageForm.setComponentUrlPrefix(url);

                // Fixed layouts also send their canvas areas, as JSON in the dataModel attribute.
                if (page.hasFixedLayout())
                {
                    // Set up Fixed Layout Data Model
                    FixedLayoutCanvasInfo canvasInfo = pageIfc.getFixedLayoutCanvasInfo(page);
                    List<FixedLayoutArea> areas = canvasInfo.getCanvas().getAllAreas();
                    // The flag is set only when fixedLayoutPageHasOrphanComponents reports
                    // components for these areas.
                    if (pageIfc.fixedLayoutPageHasOrphanComponents(page, areas))
                    {
                        request.setAttribute("fixedLayoutOrphanComponents", "yes");
                    }
                    Map dataModel = new HashMap();
                    dataModel.put("areas", areas);
                    // The JSON conversion uses the edit data model configuration from
                    // EditActionJSONConfig.
                    request.setAttribute("dataModel", JsonUtils.toJson(dataModel, EditActionJSONConfig.getEditDataModelConfig()));
                }

                // Set Up the Container DataModel
                List<PageComponent> components = (page.hasFixedLayout()) ? page.getSortedComponents(PageComponent.FIXED_LAYOUT_INDEX_ORDER) : page.getSortedComponents(PageComponent.Z_INDEX_ORDER);
                // Components are sorted by fixed-layout index on fixed layouts and by z-index
                // otherwise, then passed through replaceOptimizerGroup before JSON conversion.
                // undoRedo repeats these same steps, so both produce the same component model.
                OptimizedGroupActionHelper.replaceOptimizerGroup(components);
                request.setAttribute("components", JsonUtils.toJson(components, EditActionJSONConfig.getPageComponentConfig()));
                // Sent as the string "true" or "false".
                request.setAttribute("isFixedLayout", String.valueOf(page.hasFixedLayout()));

                // Check for out of date Templates and Components
                List warnings = new ArrayList();
                // Out-of-date checks are skipped for pages in a test branch, so the warnings list
                // stays empty there.
                if (!VPathHelper.getInstance().isInTestBranch(page.getVPath()))
                {
                    BusinessComponentUpdater componentUpdaterIfc = lsContext.getBusinessComponentUpdater();
                    PageInfo pageInfo = componentUpdaterIfc.getOutofDateInfo(page);
                    // setOutOfDateWarnings adds at most one message to warnings. It also publishes
                    // the templates and components that need updates.
                    setOutOfDateWarnings(pageInfo, warnings, request, isTemplate);
                }
                
                // Set the container combined css 
                LivesiteActionHelper.setCombinedCSS(site, page, request);
                
                // Set Preview Page Url
                request.setAttribute("pageUrlPrefix", pageIfc.getPageUrlPrefix(page));
                
                // Set warnings
                if (warnings.size() > 0)
                {
                    // Set only when the list is non-empty, so an absent attribute means there are
                    // no warnings.
                    request.setAttribute("warnings", warnings);
                }
            }
            else
            {
                // Preview mode checks the edit command that matches the page kind and publishes
                // the result as canEdit.
                String editCommandId = (isTemplate) ? "iw.livesite.ccpro.edit_template" : "iw.livesite.ccpro.edit_page";
                request.setAttribute("canEdit", MenuList.getTeamsitePermissionState(editCommandId, cs));
            }
        }
        catch (BusinessException e)
        {
            e.printStackTrace();
            switch(e.getErrorCode())
            {
                case BusinessErrors.NO_SITES_AVAILABLE:
                    return mapping.findForward("noSite");
                default:
                    setStackTrace(request, e);
                    messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
                    // The identity attributes are blanked so the view renders empty values instead
                    // of missing ones.
                    request.setAttribute("donePage", "");
                    request.setAttribute("fullRedirect", "");
                    request.setAttribute("vpath", "");
                    request.setAttribute("siteName", "");
                    request.setAttribute("pageName", "");
                    request.setAttribute("pageId", "");
                    break;
            }
        }
        try
        {
            // whichUI is resolved even when the page steps above failed, because the menu setup
            // below reads it back from the request.
            WhichUIContext context = (WhichUIContext) cs.getContext(WhichUIContext.class, true);
            request.setAttribute("whichUI",context.getWhichUI());
        }
        catch (ContextValidationException cve)
        {
            mLogger.error("got error getting perms",cve);
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
            request.setAttribute("whichUI", "");
        }

        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        
        // Reads back the attribute just set. An empty or unknown value is normalised in the next
        // step.
        String whichUI = (String) request.getAttribute("whichUI");
        
        // Only "ccstd" is kept; anything else, including the empty string set on error, falls back
        // to "ccpro". The value becomes part of the menu action-list names.
        if ("ccstd".equals(whichUI))
        {
            whichUI = "ccstd";
        }
        else
        {
            whichUI = "ccpro";
        }
        
        // Add the Menu DataModels
        List<String> restrictedCommands = new ArrayList<String>();
        // The menu builders fill bundleNames, which is then published as customerResourceBundle.
        List<String> bundleNames = new ArrayList<String>();
        String header = "";
        if (isTemplate)
        {
            // Templates have the apply-template command restricted in their menus.
            restrictedCommands.add("iw.cmd.livesite.page.apply.template");
            
            addTemplateMenuDataModel(request, whichUI, restrictedCommands, bundleNames, lsContext);
            // The header text depends on both kind and mode: four message keys cover template or
            // page, in edit or preview.
            header = (isEditMode ? getMessage(request, "Template.Edit.Header") : getMessage(request, "Template.Preview.Header"));
        }
        else
        {
            addPageMenuDataModel(request, whichUI, restrictedCommands, bundleNames, lsContext);
            header = (isEditMode ? getMessage(request, "Page.Edit.Header") : getMessage(request, "Page.Preview.WindowTitle")); 
        }
        request.setAttribute("customerResourceBundle", bundleNames);
        request.setAttribute("Header", header);
        
        // The user is never treated as an Upgrade User Group admin
        request.setAttribute("isAffinityGroupAdmin", Boolean.FALSE.toString());
        
        // Set isTemplate
        request.setAttribute("isTemplate", String.valueOf(isTemplate));
        
        // Set Dialog Mode
		boolean dialogMode = "true".equals(request.getParameter("dialogMode"));
		// Read from the request parameter here, whereas openPageEdit reads the dialog_mode
		// context. Only the exact string "true" enables it.
		request.setAttribute("dialogMode", dialogMode);
        
        return mapping.findForward("pageEdit");
    }

    
    /**
     * Builds the page menus for the given UI flavour: a layout JSON for the preview action list,
     * one for the edit action list, and a single component model covering both. Example: whichUI
     * "ccpro" reads "iw.livesite.ccpro.preview.action-list" and
     * "iw.livesite.ccpro.edit.action-list". restrictedCommands and resourceBundleNames go to both
     * layout calls, and the caller reads resourceBundleNames afterwards.
     */
    private void addPageMenuDataModel(HttpServletRequest request, 
            String whichUI, 
            List<String> restrictedCommands, 
            List<String> resourceBundleNames,
            LiveSiteContext lsContext)
    {
        String previewActionList = "iw.livesite." + whichUI + ".preview.action-list";
        String editActionList =  "iw.livesite." + whichUI + ".edit.action-list";
        // Takes the context set from the request rather than the one held by lsContext.
        ContextSet cs = ContextManager.getContextSetFromRequest(request);
        request.setAttribute("previewMenuLayout", MenuList.getJsonLayoutDataModel(cs, previewActionList, restrictedCommands, resourceBundleNames));
        request.setAttribute("editMenuLayout", MenuList.getJsonLayoutDataModel(cs, editActionList, restrictedCommands, resourceBundleNames));
        request.setAttribute("menuConfiguration", MenuList.getJsonComponentDataModel(cs, new String[] {previewActionList, editActionList}, lsContext));
    }
    
    /**
     * Same as addPageMenuDataModel, except that the edit menu comes from a template-specific list,
     * for example "iw.livesite.ccstd.template.edit.action-list". The preview list is shared with
     * pages.
     */
    private void addTemplateMenuDataModel(HttpServletRequest request, 
            String whichUI, 
            List<String> restrictedCommands, 
            List<String> resourceBundleNames,
            LiveSiteContext lsContext)
    {
        String editActionList = "iw.livesite." + whichUI + ".template.edit.action-list";
        String previewActionList = "iw.livesite." + whichUI + ".preview.action-list";
        ContextSet cs = ContextManager.getContextSetFromRequest(request);
        request.setAttribute("editMenuLayout", MenuList.getJsonLayoutDataModel(cs, editActionList, restrictedCommands, resourceBundleNames));
        request.setAttribute("previewMenuLayout", MenuList.getJsonLayoutDataModel(cs, previewActionList, restrictedCommands, resourceBundleNames));
        // The component model lists the preview list first and the edit list second, matching the
        // page variant.
        request.setAttribute("menuConfiguration", MenuList.getJsonComponentDataModel(cs, new String[] {previewActionList, editActionList}, lsContext));
    }
    
    
    /**
     * Adds at most one warning, chosen by which updates are needed and whether the item is a
     * template. When both are needed, the combined OutOfDateComponentsTemplates key is used;
     * otherwise the components-only or templates-only key. Example: a page needing only component
     * updates gets PageEdit.Page.OutOfDateComponents. Separately, each needed list is published as
     * outOfDateTemplates or outOfDateComponents, and nothing is set when neither is needed.
     */
    private void setOutOfDateWarnings(PageInfo pageInfo, List warnings, HttpServletRequest request, boolean isTemplate)
    {
        if (pageInfo.isNeedingTemplateUpdate() && pageInfo.isNeedingComponentUpdate())
        {
            if (isTemplate)
            {
                warnings.add(getMessage(request,"PageEdit.Template.OutOfDateComponentsTemplates"));
            }
            else
            {
                warnings.add(getMessage(request,"PageEdit.Page.OutOfDateComponentsTemplates"));
            }
        }
        else if (pageInfo.isNeedingComponentUpdate())
        {
            if (isTemplate)
            {
                warnings.add(getMessage(request,"PageEdit.Template.OutOfDateComponents"));
            }
            else
            {
                warnings.add(getMessage(request,"PageEdit.Page.OutOfDateComponents"));
            }
        }
        else if (pageInfo.isNeedingTemplateUpdate())
        {
            if (isTemplate)
            {
                warnings.add(getMessage(request,"PageEdit.Template.OutOfDateTemplates"));
            }
            else
            {
                warnings.add(getMessage(request,"PageEdit.Page.OutOfDateTemplates"));
            }
        }
        if (pageInfo.isNeedingTemplateUpdate())
        {
            request.setAttribute("outOfDateTemplates", pageInfo.getTemplatesForUpdate());
        }
        if (pageInfo.isNeedingComponentUpdate())
        {
            request.setAttribute("outOfDateComponents",pageInfo.getComponentsForUpdate());
        }
    }
    /**
     * Renders the page canvas shown inside the editor. It first sets the doctype of the page's
     * page type, then delegates to the fixed or freestyle renderer, each of which loads the page
     * again. A business error here is recorded in messages and handed to the freestyle renderer,
     * which saves them.
     */
    public ActionForward pagePalette(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        PageEditForm pageForm = (PageEditForm) form;
        Page page;

        try
        {
            // Get the LiveSiteContext
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            
            // This load is used only for the doctype and the layout choice; the renderers below
            // fetch the page themselves.
            page = lsContext.getBusinessPage().getPage(pageForm.getVpath());
            
  
            // Set the docType for the page
            String pageTypeId = page.getProperties().getPageLayoutConfigInfo().getPageTypeId();
            // Stays empty when no page type matches or the matching type has no doctype.
            String docType = "";
            
            List pageTypes = PageType.getPageTypes();
            if(pageTypes!=null && pageTypes.size()>0)
            {
                // A linear search by id, where the first match ends the loop. Elements are cast to
                // PageType one by one.
                for(Iterator<Map> pageTypesIt = pageTypes.iterator(); pageTypesIt.hasNext();)
                {
                   PageType pageType = (PageType)pageTypesIt.next();
                   // Types with a null id are skipped. A null pageTypeId matches nothing, because
                   // equals(null) is false.
                   if(null != pageType.getId() && pageType.getId().equals(pageTypeId))
                   {
                       if(pageType.getOutput().getDocType()!=null)
                    	   docType = pageType.getOutput().getDocType().toString();
                       break;
                   }
                }
            }
            
            request.setAttribute("doctype", docType);
            
            // Fixed layouts return here. Otherwise control falls through to the freestyle renderer
            // after the try block.
            if (page.hasFixedLayout())
            {
                //USE FIXED LAYOUT POINT
                return pagePaletteFixedLayout(mapping, form, request, response, messages);
            }
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("errorPageEdit", new ActionMessage("PageEdit.Error.General"));
        }
        
        // Also reached after a failure above, so the freestyle view is the fallback for errors.
        return pagePaletteFreestyleLayout(mapping, form, request, response, messages);
    }
    
    /**
     * Produces the freestyle canvas HTML and the snap-to-grid settings from the session
     * preferences, then forwards to paletteFreestyleLayout. Errors, including any passed in from
     * pagePalette, are saved as messages.
     */
    private ActionForward pagePaletteFreestyleLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws IOException, ServletException
    {
        // Retrieve the form data
        PageEditForm pageForm = (PageEditForm) form; 

        try
        {
            // Grab the Freestyle Layout Content for the Page
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Preferences preferences = lsContext.getSession().getPreferences();
            BusinessPage businessPage = lsContext.getBusinessPage();
            Page page = businessPage.getPage(pageForm.getVpath());
            String noComponentMsgKey = (page.getIsTemplate()) ? "PageEdit.PMC.NoComponentsOnTemplate" : "PageEdit.PMC.NoComponentsOnPage";
            // The markup string is passed as a message argument for the key that matches the page
            // kind. The resulting text fills the placeholder in the page HTML.
            String noComponentMessage = getMessage(request, noComponentMsgKey, "<p style='margin:0px;'></p>");
            String html = businessPage.getPageHtml(page, preferences);
            // Every #context# token becomes the web application's context path, but only the first
            // #no_component_message# is replaced. Both String methods treat "$" and "\" in the
            // replacement text specially.
            html = html.replaceAll("#context#", request.getContextPath()).replaceFirst("#no_component_message#", noComponentMessage);
            request.setAttribute("html", html);
            
            // Set "Snap To Grid" preferences
            request.setAttribute("snapToGrid", Boolean.toString(preferences.getSnapComponentsToGrid()));
            // The grid size is sent as a decimal string.
            request.setAttribute("gridSize", Long.toString(preferences.getGridSize()));
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("errorPageEdit", new ActionMessage("PageEdit.Error.General"));
        }
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        return mapping.findForward("paletteFreestyleLayout");
    }
    
    /**
     * Renders the fixed-layout canvas HTML with the session preferences and forwards to
     * paletteFixedLayout. Unlike the freestyle path, it replaces no placeholders and sets no grid
     * settings.
     */
    private ActionForward pagePaletteFixedLayout(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, ActionMessages messages) throws IOException, ServletException
    {
        // Retrieve the form data
        PageEditForm pageForm = (PageEditForm) form; 
        try
        {
            // Grab the Fixed Layout Content for the Page
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPage = lsContext.getBusinessPage();
            Page page = businessPage.getPage(pageForm.getVpath());
            
            String html = businessPage.getPageHtml(page,lsContext.getSession().getPreferences());
            request.setAttribute("html",html);
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
        }
        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        return mapping.findForward("paletteFixedLayout");
    }
    
    /**
     * Writes the string returned by getMungedJavascript for the page straight to the response as
     * UTF-8 text, and returns null so Struts performs no forward. A business error is logged and
     * answered with HTTP 500.
     */
    public ActionForward getMungedJavascript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // The content type is set before getWriter is called, so the writer uses UTF-8.
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageForm = (PageEditForm) form;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPage = lsContext.getBusinessPage();
            Page page = businessPage.getPage(pageForm.getVpath());
            String jsblob = businessPage.getMungedJavascript(page);
            
            response.getWriter().write(jsblob);
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while munging javascript resources.", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Prepares the page management console: the test-branch flag, the page-or-template labels, the
     * JSON data model from getPageManagementConsoleDataModel, and isTemplate. Fixed-layout pages
     * also get a JSON map of permission flags and their own forward. A business error leaves
     * isFixedLayout false, so errors always end on the freestyle console.
     */
    public ActionForward pageManagementConsole(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        PageEditForm pageForm = (PageEditForm) form;
        boolean isFixedLayout = false;
        
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPage = lsContext.getBusinessPage();
            Page page = businessPage.getPage(pageForm.getVpath());
            // Stored as the string "true" or "false".
            if (!VPathHelper.getInstance().isInTestBranch(page.getVPath()))
            {
                request.setAttribute("isTestBranch", Boolean.FALSE.toString());
            }
            else
            {
                request.setAttribute("isTestBranch", Boolean.TRUE.toString());
            }
            
            boolean isTemplate = page.getIsTemplate();
            isFixedLayout = page.hasFixedLayout();
            
            if (isTemplate)
            {
            	 // The label and save-button text depend on whether the page is a template.
            	 request.setAttribute("PageOrTemplateProperties", getMessage(request, "PageEdit.PMC.TemplateProperties"));
            	 request.setAttribute("SavePageOrTemplate", getMessage(request, "PageEdit.PMC.SaveTemplate"));
            }
            else
            {
            	request.setAttribute("PageOrTemplateProperties", getMessage(request, "PageEdit.PageProperties.PageProperties"));
            	request.setAttribute("SavePageOrTemplate", getMessage(request, "PageEdit.PMC.SavePage"));
            }
            
            // Holds the out-of-date items and page templates. If loading fails part-way, it is a
            // partial or empty map rather than null.
            Map dataModel = getPageManagementConsoleDataModel(lsContext, pageForm, request); 
            request.setAttribute("dataModel", JsonUtils.toJson(dataModel, EditActionJSONConfig.getPMCDataModelConfig()));

            // The user is never treated as an Upgrade User Group admin
            request.setAttribute("isAffinityGroupAdmin", Boolean.FALSE.toString());
            
            // Set isTemplate
            request.setAttribute("isTemplate", String.valueOf(isTemplate));
        }
        catch (BusinessException e)
        {
        	setStackTrace(request, e);
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.Container.Get"));
        }
        if (!messages.isEmpty())
        {
            saveMessages(request,messages);
        }
        
        //USE FIXED LAYOUT POINT
        if (isFixedLayout)
        {
            // Now calculate which permissions the user posesses:
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            // LIVESITE_PERMISSIONS is used as two parallel rows: row 1 is passed to isPermitted,
            // and row 0 supplies the keys of the JSON map, index for index.
            int [] intPermissions = AuthorizationManager.instance().isPermitted(PageEditActionConstants.LIVESITE_PERMISSIONS[1],contextSet);
            
            // Build a JSON permissions container out of them:
            Map map = new HashMap();
            for(int i=0;i<PageEditActionConstants.LIVESITE_PERMISSIONS[0].length;i++)
            {
                // Only a result of 1 counts as permitted. Example: results {1,0} for keys {a,b}
                // give {a:true, b:false}. The loop length comes from row 0, so intPermissions must
                // have at least that many entries.
                map.put(PageEditActionConstants.LIVESITE_PERMISSIONS[0][i], intPermissions[i] == 1 );
            }
            request.setAttribute("permissions", JsonUtils.toJson(map));
            
            return mapping.findForward("managementConsoleFixedLayout");
        }
        else
        {
            //USE FREESTYLE LAYOUT POINT
            return mapping.findForward("managementConsoleFreestyleLayout");   
        }
    }
    
    /********************************
     * BEGIN: AJAX BASED METHODS
     ********************************/
    
    public ActionForward removeComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // Deletes the components named by the form's ID value from the page and answers with XML
        // echoing that value. The whole ID string is passed to deleteComponents and echoed back
        // unchanged apart from escaping.
        response.setContentType("text/xml; charset=UTF-8");
        
        PageEditForm pageEditForm = (PageEditForm) form;
        String componentIds = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
                
            businessPageIfc.deleteComponents(pageEditForm.getVpath(), componentIds);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while removing a component.",e);
            // The id is XML-escaped, so quotes or angle brackets in it cannot break the attribute.
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(componentIds) + "'/>", response);
        }
        
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(componentIds) + "'/>", response);
    }

    /**
     * Moves one component into the given area at the given index. The success element echoes id,
     * areaId and areaIndex; the error element returns only the id.
     */
    public ActionForward changeComponentArea(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        
        PageEditForm pageEditForm = (PageEditForm) form;
        String id = pageEditForm.getID();
        String areaId = pageEditForm.getAreaId();
        // areaIndex is an int, so it is written into the XML without escaping.
        int areaIndex = pageEditForm.getAreaIndex();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPage = lsContext.getBusinessPage();
            
            businessPage.changeComponentArea(pageEditForm.getVpath(), id, areaId, areaIndex);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while removing a component.",e);
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
        }
        
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "' areaId='" + StringEscapeUtils.escapeXml(areaId) + "' areaIndex='" + areaIndex + "'/>", response);
    }
    
    /**
     * Ends an edit session. If the user may edit the page, the page has unsaved changes and
     * closeWindow is not "true", nothing is discarded and the view is asked to confirm. Otherwise
     * the temp file is deleted, the view is told to show the done page or to close and reload, and
     * an "editing" lock held by the current user is released. Lock lookup errors are only logged;
     * only business errors produce a saved message.
     */
    public ActionForward cancelEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        PageEditForm pageEditForm = (PageEditForm) form;
        ActionMessages messages = new ActionMessages();
        
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            // Users without edit permission never get the confirm prompt, so their temp file is
            // always deleted.
            if ((lsContext.isPermitted("iw.cmd.livesite.edit.page",pageEditForm.getVpath())) && (!businessPageIfc.verifyChecksum(pageEditForm.getVpath()))
                    && !"true".equals(request.getParameter("closeWindow")))
            {
                // sets a confirm cancel edit javascript flag
                request.setAttribute("ConfirmCancelEdit","yes");
            }
            else
            {
                // The temp file is removed before the lock step, so a failure while checking the
                // lock does not keep the edits.
                businessPageIfc.deleteTempPage(pageEditForm.getVpath());
				if ("true".equals(request.getParameter("showDonePage")))
				{
					request.setAttribute("ShowDonePage", "yes");
				}
				else
				{
					request.setAttribute("CloseEditWindow", "yes");
					request.setAttribute("ReloadListFrame", "yes");
				}
                try
                {
                    // if the file is locked for editing by the current user, release the lock
                    CSSimpleFile file = getFile(lsContext,pageEditForm.getVpath());
                    // Only a lock owned by the current user with the comment "editing" is
                    // released. Any other lock stays, for example one held by another user or one
                    // with a different comment.
                    if(file.isLocked())
                    {	
                        CSUser lockOwnerUser = file.getLockOwner();
                        CSUser currentUser = lsContext.getCSClient().getCurrentUser();
                        if (mLogger.isDebugEnabled())
                        {
                        	mLogger.debug("currentUser name: " + currentUser.getName());                    
                        	mLogger.debug("lockOwnerUser name: " + lockOwnerUser.getName());
                        }
                    	if (currentUser.equals(lockOwnerUser) && "editing".equals(file.getLockComment()))
                    	{
                            file.unlock();
							// ReloadListFrame is set again here because the done-page branch above
							// does not set it.
							request.setAttribute("ReloadListFrame", "yes");
                        }
                        else
                        {
                        	if (mLogger.isDebugEnabled())
                        	    mLogger.debug("File is locked by " + lockOwnerUser.getName() + " so lock is not released.");
                        }
                    }
                    
                }
                catch(CSInvalidVPathException e)
                {
                	// An invalid vpath is only logged; no stack trace is stored on the request.
                	mLogger.error("File details are not retreived: Invalid VPath " + e.getMessage());
                }

                catch(CSException e)
                {
                	setStackTrace(request, e);
                	mLogger.error("File details are not retreived: CSEXception" + e.getMessage());
                }


            }
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
            saveMessages(request,messages);
        }

        // Cancel always ends on the hidden view, carrying any error message.
        return mapping.findForward("hidden");    
    }

    /**
     * Saves the temp edits when the user may edit, then routes by flags. submitWorkflow drops the
     * temp file and then either stops at hidden or continues to submitWorkflow. closeWindow drops
     * the temp file and asks the view to close. With ajaxResponse, the reply is JSON holding the
     * fresh undo/redo model and the rendition options, or an error JSON built from the saved
     * messages. Each flag counts only when it equals Constants.TRUE exactly.
     */
    public ActionForward savePage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        PageEditForm pageEditForm = (PageEditForm) form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        ActionMessages messages = new ActionMessages();
        String closeWindow = request.getParameter("closeWindow");
        boolean doCloseWindow = (closeWindow != null && closeWindow.equals(Constants.TRUE));
        String submitWorkflow = request.getParameter("submitWorkflow");
        boolean doSubmitWorkflow = (submitWorkflow != null && submitWorkflow.equals(Constants.TRUE));
        String ajaxResponse = request.getParameter("ajaxResponse");
        boolean doAjaxResponse = (ajaxResponse != null && ajaxResponse.equals(Constants.TRUE));
        String status = "success";
        // Rendition locales are collected before saving. A failure there yields an empty list, not
        // an exception.
        List<LocaleOption> options = getRenditionLocales(lsContext, pageEditForm.getVpath());
        
        try
        {
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            // Captured before updatePage runs, so it reflects the state before this save.
            boolean isPageDirty = !businessPageIfc.verifyChecksum(pageEditForm.getVpath());
            // Without edit permission nothing is written and no data models are set, yet the flag
            // handling below still runs and may delete the temp file.
            if(lsContext.isPermitted("iw.cmd.livesite.edit.page",pageEditForm.getVpath()))
            {
                businessPageIfc.updatePage(pageEditForm.getVpath(), false);
                // Build the Undo/Redo Data Model
                String undoRedoDataModel = lsContext.getBusinessPage().getUndoRedoDataModelJson(pageEditForm.getVpath());
                if (undoRedoDataModel != null)
                {
                    request.setAttribute("undoRedoDataModel", undoRedoDataModel);
                }
                
                // renditionDataModel is the JSON of the option list, set only when there are
                // options.
                if (!options.isEmpty())
                    request.setAttribute("renditionDataModel", JsonUtils.toJson(options));
            }
        
            if (doSubmitWorkflow)
            {
                // just delete the tempfile
                businessPageIfc.deleteTempPage(pageEditForm.getVpath());
                // When renditions exist and the page had changes, workflow submission stops at the
                // hidden view instead of continuing.
                if (!options.isEmpty() && isPageDirty)
                {
                    return mapping.findForward("hidden"); 
                }
                else
                {
                    // Calls the submitWorkflow handler directly, so this request returns that
                    // handler's forward.
                    return submitWorkflow(mapping,form,request,response);
                }
            }
            else
            {
                if (doCloseWindow)
                {
                    businessPageIfc.deleteTempPage(pageEditForm.getVpath());
                    request.setAttribute("CloseEditWindow","yes");
                    request.setAttribute("ReloadListFrame","yes");
                }
                else
                {
                    request.setAttribute("ReloadListFrame","yes");
                }
            }
        }
        catch (BusinessException e)
        {
        	setStackTrace(request, e);
            // In Ajax mode, a lock error names the lock owner; in page mode, a generic lock
            // message is used. Any other business error maps to the save-error message.
            if (e.getErrorCode() == BusinessErrors.FILE_ALLREADY_LOCKED)
            {
                if (doAjaxResponse)
                {
                    try
                    {
                        CSSimpleFile file = getFile(lsContext, pageEditForm.getVpath());
                        // If the lookup throws, no message is added, so the Ajax error response
                        // carries an empty message.
                        messages.add("errorPageEdit", new ActionMessage("PageEdit.Page.Error.PreviewSaveLock", file.getLockOwner().getNormalizedName()));
                    }
                    catch (Exception ce)
                    {
                        setStackTrace(request, e);
                    }
                }
                else
                {
                    messages.add("errorPageEdit",new ActionMessage("PageEdit.Page.Error.Lock"));
                }
            }
            else
            {
                messages.add("errorPageEdit",new ActionMessage("PageEdit.Page.Error.Save"));
            }
            
            saveMessages(request,messages);
            // Marks the failure for the Ajax branch below.
            status = "error";
        }
        
        if (doAjaxResponse)
        {
            response.setContentType("text/plain; charset=UTF-8");
            if (status == "success")
            {
                Map responseMap = new HashMap();
                // Refresh the Undo Redo Data Model
                responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(pageEditForm.getVpath()));
                
                // Add the rendition options
                if (!options.isEmpty())
                    responseMap.put("renditionDataModel", options);
                
                // Rendition options appear in the reply only when the list is non-empty.
                return ajaxResponse(JsonUtils.toJson(responseMap), response);
            }
            else
            {
                // The error body is built from the resolved text of the saved messages, joined in
                // order.
                return ajaxResponse(getErrorJson(createMessageForAjaxRequest(messages, request), null), response);
            }
        }
        return mapping.findForward("hidden");   
    }
    
    /**
     * Hands off to the workflow submit view, with whichUI and the page vpath as request
     * attributes. A context failure saves a general error but still forwards.
     */
    public ActionForward submitWorkflow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            WhichUIContext context = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);
            request.setAttribute("whichUI",context.getWhichUI());
        }
        catch (ContextValidationException cve)
        {
        	setStackTrace(request, cve);
            ActionMessages messages = new ActionMessages();
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.General"));
            saveMessages(request,messages);
        }
        
        PageEditForm pageEditForm = (PageEditForm) form;
        request.setAttribute("vpath",pageEditForm.getVpath());
        return mapping.findForward("submitWorkflow");        
    }
    
    /**
     * Clears the page through BusinessPage.clear and answers with an empty success or error XML
     * element.
     */
    public ActionForward clearPage(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            businessPageIfc.clear(pageEditForm.getVpath());
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while clearing the page.",e);
            return ajaxResponse("<error/>", response);
        }
        
        return ajaxResponse("<success/>", response);
    }
    
    /**
     * Answers with a small object whose changesMade is the negation of verifyChecksum, for example
     * {'changesMade':true} when there are unsaved changes. The body is built by string
     * concatenation with single-quoted keys. Returns null, so no forward follows.
     */
    public ActionForward checkForChanges(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage(); 
            String json = "{'changesMade':" + !businessPageIfc.verifyChecksum(pageEditForm.getVpath()) + "}";
            response.getWriter().print(json);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while verifying the page checksum.",e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
    
    /**
     * Writes the temp edits back like savePage, but with no routing, messages or body. Users
     * without edit permission get an empty success response. Business errors produce HTTP 500.
     */
    public ActionForward savePageSilent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            
            if(lsContext.isPermitted("iw.cmd.livesite.edit.page",pageEditForm.getVpath()))
            {
                businessPageIfc.updatePage(pageEditForm.getVpath(), false);
            }
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while silently saving the page.",e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        return null;
    }

    /**
     * Stores new positions and sizes for the components on the form. It then echoes each
     * component's id, top, left, width, height, ZIndex and widthPercent, together with the
     * refreshed undo/redo model, as JSON. Errors return the error JSON with no values.
     */
    public ActionForward saveContainerPosition(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        LiveSiteContext lsContext;          
        try
        {   
            lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            businessPageIfc.updateComponentContainerPositions(pageEditForm);
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while saving container positions on the page.",e);
            return ajaxResponse(getErrorJson(null, null), response);
        }
        
        // Only return the change data back.
        String[] ids = pageEditForm.getComponentIDs();
        // The values come from the submitted form, not from the stored page, so the reply mirrors
        // the request.
        List<Map> allContainers = new ArrayList<Map>();
        for(int i=0;i<ids.length;i++)
        {
            String id = ids[i];
            Map eachContainer = new HashMap();
            eachContainer.put("id", id);
            eachContainer.put("top", pageEditForm.getTop(id));
            eachContainer.put("left", pageEditForm.getLeft(id));
            eachContainer.put("width", pageEditForm.getWidth(id));
            eachContainer.put("height", pageEditForm.getHeight(id));
            eachContainer.put("ZIndex", pageEditForm.getZIndex(id));
            eachContainer.put("widthPercent", pageEditForm.getWidthPercent(id));
            allContainers.add(eachContainer);
        }
       
        // Add the Undo Redo Data Model
        Map responseMap = new HashMap();
        // lsContext is definitely assigned here because the catch block returns.
        responseMap.put("undoRedoDataModel", lsContext.getBusinessPage().getUndoRedoDataModel(pageEditForm.getVpath()));
        responseMap.put("containers", allContainers);
        return ajaxResponse(JsonUtils.toJson(responseMap), response);   
    }  
        
    /**
     * Renames one component and returns its escaped new name as the text of the success element.
     */
    public ActionForward renameComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        String id = pageEditForm.getID();
        String name = pageEditForm.getName();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
             
            businessPageIfc.renameComponent(pageEditForm.getVpath(), id, name);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while hiding a component.",e);
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
        }
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>" + StringEscapeUtils.escapeXml(name) + "</success>", response);
    }
    
    /**
     * Makes one component visible; the success element carries the text "visible".
     */
    public ActionForward showComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        String id = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            
            businessPageIfc.showComponent(pageEditForm.getVpath(), id);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while hiding a component.",e);
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
        }
        
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>visible</success>", response);
    }
    
    /**
     * Hides one component; the success element carries the text "hidden".
     */
    public ActionForward hideComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        String id = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            
            businessPageIfc.hideComponent(pageEditForm.getVpath(), id);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while hiding a component.",e);
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
        }
        
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'>hidden</success>", response);
    }
    
    /**
     * Copies the given components into the page, passing the PageEdit.Page.CopyOf message plus a
     * space as the name prefix, along with the form's active area id. Returns the new components
     * as JSON. A failure returns the plain text "error".
     */
    public ActionForward duplicateContainer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
    {
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        List<PageComponent> allComponents = new ArrayList<PageComponent>();
        String componentIds = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage pageIfc = lsContext.getBusinessPage();
            allComponents = pageIfc.duplicateComponents(pageEditForm.getVpath(), componentIds, getMessage(request,"PageEdit.Page.CopyOf") + " ", pageEditForm.getActiveAreaId());      
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while copying a component.",e);
            return ajaxResponse("error", response);
        }

        // The same group replacement as in pageEdit runs before serialising, so the client
        // receives components in the same shape.
        OptimizedGroupActionHelper.replaceOptimizerGroup(allComponents);        
        
        return ajaxResponse(JsonUtils.toJson(allComponents, EditActionJSONConfig.getPageComponentConfig()), response);
    }
    
    /**
     * Fills the query string form from the page through getQueryString and shows it. A lookup
     * failure saves an error message but the form is still shown.
     */
    public ActionForward setQueryStringForm(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        QueryStringForm queryStringForm = (QueryStringForm) form;
        ActionMessages messages = new ActionMessages();
        
        if(messages.isEmpty())
        {
            try
            {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                BusinessPage pageIfc = lsContext.getBusinessPage();
                // The result is carried on the form that is shown next.
                pageIfc.getQueryString(queryStringForm);
            }
            catch (BusinessException e)
            {
            	setStackTrace(request, e);
                messages.add("errorQueryString",new ActionMessage("PageEdit.Page.Error.GetQueryString"));
                saveMessages(request,messages);
            }
        }
        else
        {
            saveMessages(request,messages);
        }
        
        // The method is reset even after an error, so the form always posts to setQueryString
        // next.
        queryStringForm.setMethod("setQueryString");
        return mapping.findForward("queryStringForm");
    }
    
    /**
     * Saves the query string form through BusinessPage and redisplays it. SuccessMessage is set
     * only when no error was recorded.
     */
    public ActionForward setQueryString(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        QueryStringForm queryStringForm = (QueryStringForm) form;
        ActionMessages messages = new ActionMessages();
        
        if(messages.isEmpty())
        {
            try
            {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                BusinessPage pageIfc = lsContext.getBusinessPage();
                pageIfc.setQueryString(queryStringForm);
            }
            catch (BusinessException e)
            {
            	setStackTrace(request, e);
                messages.add("errorQueryString",new ActionMessage("PageEdit.Page.Error.SetQueryString"));
                saveMessages(request,messages);
            }
            if (messages.isEmpty())
                request.setAttribute("SuccessMessage",getMessage(request,"PageEdit.Page.QueryStringSet"));
        }
        else
        {
            saveMessages(request,messages);
        }
        
        queryStringForm.setMethod("setQueryString");
        return mapping.findForward("queryStringForm");
    }
    
    /**
     * Resolves a session conflict by discarding the temp file and reloading. siteVpath is cleared
     * so that pageLoad resolves the site again. A delete failure is passed along as a message, so
     * pageLoad ends on sessionConflict unless it returns an earlier forward.
     */
    public ActionForward pageEditDiscardSession(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        PageEditForm pageEditForm = (PageEditForm) form;
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
            businessPageIfc.deleteTempPage(pageEditForm.getVpath());
            
            // reset the site vpath to empty
            pageEditForm.setSiteVpath("");
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("updateError",new ActionMessage("PageEdit.Page.Error.Save"));
        }
        
        return pageLoad(mapping, form, request, response, messages);
    }
    
    /**
     * Removes the template with the given id from the page and echoes the id in XML.
     */
    public ActionForward removeTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        String id = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPageIfc = lsContext.getBusinessPage();
             
            businessPageIfc.deleteTemplate(pageEditForm.getVpath(), id);
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while removing template.",e);
            return ajaxResponse("<error id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
        }
        return ajaxResponse("<success id='" + StringEscapeUtils.escapeXml(id) + "'/>", response);
    }
    
    /**
     * Stores the form's locked state for this vpath in the session preferences and persists them.
     * Any exception, not only business ones, produces the error element.
     */
    public ActionForward setPageLockedState(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        try
        {
            PageEditForm pageEditForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            
            Preferences prefs = lsContext.getSession().getPreferences();
            prefs.setPageLockedState(pageEditForm.getVpath(), pageEditForm.getPageLockedState());
            lsContext.getBusinessPreferences().updatePreferences(prefs);
        }
        catch (Exception e)
        {  
            mLogger.error("An error occurred while setting page lock state.",e);
            return ajaxResponse("<error/>", response);
        }
        
        return ajaxResponse("<success/>", response);
    }
    
    /**
     * Reports in XML whether the page has unsaved changes and whether another user holds its lock.
     * When there are no changes, it releases the current user's "editing" lock. Any exception sets
     * status to error, while the other fields keep what was found so far. Example: a clean page
     * locked by another user gives status success, dirty false, lockedbyotheruser true, and a
     * message naming the owner.
     */
    public ActionForward detectPageDirty(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response) throws IOException, ServletException
    {
    	boolean isDirty = false;
    	String status = "success";
    	boolean lockedByOtherUser=false;
    	PageEditForm pageEditForm = (PageEditForm) form;
    	ActionMessages messages = new ActionMessages();
    	try
    	{
    		// get checksum
    		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    		BusinessPage businessPageIfc = lsContext.getBusinessPage();
    		if (!businessPageIfc.verifyChecksum(pageEditForm.getVpath()))
    		{
    			isDirty = true;
    		}
    		
    		// Check lock
	    	CSSimpleFile file = getFile(lsContext,pageEditForm.getVpath());
	        // A null owner skips the other-user branch below.
	        CSUser lockUser = file.getLockOwner();
	        CSUser currentUser = lsContext.getCSClient().getCurrentUser();
	        
	        // File is locked but not locked by current user.
	        if ((lockUser != null) && (!currentUser.equals(lockUser)))
	        {
	         	// The message carries the owner's normalised name as its argument.
	         	messages.add("errorPageEdit",new ActionMessage("PageEdit.Page.Error.PreviewSaveLock", lockUser.getNormalizedName()));
	         	lockedByOtherUser = true;
	        }
	        // File is locked for editing by the current user and has no changes, so unlock.
	        else if(!isDirty && file.isLocked() && ("editing".equals(file.getLockComment())))
	        {	
	              // The current user's "editing" lock is released here only when the page is not
	              // dirty.
	              file.unlock();
	              if(mLogger.isDebugEnabled())
	                  mLogger.debug("File is unlocked as there is no change");
	        }
    	}
    	catch(Exception e)
    	{
    		status = "error";
    	}  
    	
    	// Set after the work, so the XML content type applies to both success and error replies.
    	response.setContentType("text/xml; charset=UTF-8");
    	String xml = "<results>" + 
    				"<status>" + status + "</status>" +
    				"<dirty>" + isDirty + "</dirty>" +
    				"<lockedbyotheruser>" + lockedByOtherUser + "</lockedbyotheruser>" +
    				"<message>" + createMessageForAjaxRequest(messages, request) + "</message>" +
    				"</results>";
    	
    	return ajaxResponse(xml,response);
    }
    
    /**
     * Deletes the temp file only when the user lacks edit permission and the page has changes;
     * users who may edit keep their temp file. Answers with an XML status of success or error.
     */
    public ActionForward deleteTempFile(ActionMapping mapping, ActionForm form, HttpServletRequest request,
    		HttpServletResponse response) throws IOException, ServletException
    {
    	String status = "success";
    	PageEditForm pageEditForm = (PageEditForm) form;
    	try
    	{
    		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    		BusinessPage businessPageIfc = lsContext.getBusinessPage();
    		// delete the tempfile only if the user has no edit permission and the page is dirty.
    		if (!lsContext.isPermitted("iw.cmd.livesite.edit.page", pageEditForm.getVpath()) &&
    				!businessPageIfc.verifyChecksum(pageEditForm.getVpath()))
    		{
    			businessPageIfc.deleteTempPage(pageEditForm.getVpath());
    		}
    	}
    	catch (BusinessException e) 
        {
    		setStackTrace(request, e);
    		status = "error";
        }
    	response.setContentType("text/xml; charset=UTF-8");
    	return ajaxResponse("<results>" + 
    			"<status>" + status + "</status>" +
    			"</results>", response);
    }
    
    /**
     * Resolves each message to its text, substituting its arguments, and joins the results without
     * separators. An empty list gives an empty string. Example: messages resolving to "A" and "B"
     * produce "AB".
     */
    private String createMessageForAjaxRequest(ActionMessages messages, HttpServletRequest request)
	{
    	StringBuffer msgBuffer = new StringBuffer();
    	
    	// Covers the messages of every property, not just one.
    	Iterator itr = messages.get();
		while(itr.hasNext())
		{
			ActionMessage message = (ActionMessage)itr.next();
    		String key = message.getKey();
    		Object []args = message.getValues();
    		    		
    		msgBuffer.append(getMessage(request,key,args));
    	}
		
		return msgBuffer.toString();
	}
    
    /**
     * Returns the site-map XML from getPages for the vpath and node id. On any exception it builds
     * an error document holding the general message, so the reply is XML either way.
     */
    public ActionForward getPages(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        String ajaxResult;
        try
        {
            // Get the form data
            PageEditForm siteMapForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSiteMap businessSiteMap = lsContext.getBusinessSiteMap();
            
            ajaxResult = businessSiteMap.getPages(siteMapForm.getVpath(), siteMapForm.getNodeId());
        }
        catch (Exception e)
        {
            mLogger.error("ajax call failed",e);
            ajaxResult = AjaxUtils.createErrorDocument(getMessage(request,"PageEdit.Error.General"));
        }
        return ajaxResponse(ajaxResult, response);
    }
    
    /**
     * Writes JSON with a single "Pages" entry listing the pages of the site named by siteVpath.
     * Any failure gives HTTP 500 and no body.
     */
    public ActionForward getPageList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        try
        {
            PageEditForm pageEditForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSite businessSite = lsContext.getBusinessSite();
            BeanList bl = businessSite.getPages(businessSite.getSite(pageEditForm.getSiteVpath()), false);
            // The map holds exactly one entry.
            Map m = new HashMap(1);
            m.put("Pages", bl);
            String json = JsonUtils.toJson(m);
            response.getWriter().print(json);
        }
        catch (Exception e)
        {  
            mLogger.error("ajax call failed",e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Same flow as duplicateContainer, but calls duplicateAndDeleteComponents with the same
     * arguments. Returns the resulting components as JSON, or the plain text "error".
     */
    public ActionForward cutPasteComponents(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PageEditForm pageEditForm = (PageEditForm) form;
        List<PageComponent> allComponents = new ArrayList<PageComponent>();
        String componentIds = pageEditForm.getID();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage pageIfc = lsContext.getBusinessPage();            
            allComponents = pageIfc.duplicateAndDeleteComponents(pageEditForm.getVpath(), componentIds, getMessage(request,"PageEdit.Page.CopyOf") + " ", pageEditForm.getActiveAreaId());      
        }
        catch (BusinessException e)
        {  
            mLogger.error("An error occurred while removing a component.",e);
            return ajaxResponse("error", response);
        }
        
        OptimizedGroupActionHelper.replaceOptimizerGroup(allComponents);

        return ajaxResponse(JsonUtils.toJson(allComponents, EditActionJSONConfig.getPageComponentConfig()), response);
    }
    
    /**
     * Builds the console model. Out-of-date templates and components are added only outside a test
     * branch and only for the kinds that need updates. pageTemplates is added with each template
     * component passed through replaceOptimizedGroup. A business error stores a stack trace on the
     * request and returns whatever was added before it, possibly an empty map. Shared by
     * pageManagementConsole and undoRedo.
     */
    public Map getPageManagementConsoleDataModel(LiveSiteContext lsContext, PageEditForm pageForm, HttpServletRequest request)
    {
        ActionMessages messages = new ActionMessages();
        Map dataModel = new HashMap();
        
        try
        {
            BusinessPage businessPage = lsContext.getBusinessPage();
            Page page = businessPage.getPage(pageForm.getVpath());

            BusinessComponentUpdater componentUpdater = lsContext.getBusinessComponentUpdater();
            // The out-of-date info is fetched for every page but used only outside a test branch.
            PageInfo pageInfo = componentUpdater.getOutofDateInfo(page);
            if (!VPathHelper.getInstance().isInTestBranch(page.getVPath()))
            {
                if (pageInfo.isNeedingTemplateUpdate())
                {
                    dataModel.put("outOfDateTemplates",pageInfo.getTemplatesForUpdate());
                }
                if (pageInfo.isNeedingComponentUpdate())
                {
                    dataModel.put("outOfDateComponents",pageInfo.getComponentsForUpdate());
                }
            }
                    
            List<PageTemplate> pageTemplates = businessPage.getPageTemplates(pageForm.getVpath());
            for (PageTemplate pageTemplate : pageTemplates)
            {
                List<PageComponent> components = pageTemplate.getComponents();
                for (PageComponent pageComponent : components)
                {
                    // Applied one component at a time here, whereas other handlers pass whole
                    // lists to replaceOptimizerGroup.
                    OptimizedGroupActionHelper.replaceOptimizedGroup(pageComponent);
                }
            }
            
            dataModel.put("pageTemplates",pageTemplates);
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add("errorPageEdit",new ActionMessage("PageEdit.Error.Container.Get"));
        }
        
        return dataModel;
    }

    
    /**
     * Steps the page's edit history according to isUndo and isRedo. It then returns one JSON
     * object holding the new undo/redo model, the console model and the sorted component list.
     */
    public ActionForward undoRedo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain; charset=UTF-8");  
        String respStr = new String();
        try
        {
            PageEditForm pageForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            Map undoRedoDataModel; 
            Page page;
            // Holding the session object's lock means that two undo or redo requests from the same
            // session run the history step and the page reload one at a time.
            synchronized(lsContext.getSession())
            {
                undoRedoDataModel = lsContext.getBusinessPage().getUndoRedoDataModel(pageForm.getVpath(), 
                        pageForm.getSiteVpath(), 
                        pageForm.getIsUndo(), 
                        pageForm.getIsRedo());
                page = lsContext.getBusinessPage().getPage(pageForm.getVpath());
            }
            // Sorted as in pageEdit: fixed-layout index order for fixed layouts, z-index order
            // otherwise.
            List<PageComponent> components = (page.hasFixedLayout()) ? page.getSortedComponents(PageComponent.FIXED_LAYOUT_INDEX_ORDER) : page.getSortedComponents(PageComponent.Z_INDEX_ORDER);
            OptimizedGroupActionHelper.replaceOptimizerGroup(components);     
            
            // Rebuilt so the console reflects the page after the history step.
            Map pmcDataModel = getPageManagementConsoleDataModel(lsContext, pageForm, request);
            
            Map allUndoRedoDataModels = new HashMap();
            allUndoRedoDataModels.put("undoRedoDataModel", undoRedoDataModel);
	    allUndoRedoDataModels.put("pmcDataModel",pmcDataModel);
	    allUndoRedoDataModels.put("components", components);
            respStr = JsonUtils.toJson(allUndoRedoDataModels, EditActionJSONConfig.getUndoRedoDataModel());
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred during the undo / redo operation.",e);
            return ajaxResponse(getErrorJson(null, null), response);
        }
        return ajaxResponse(respStr, response);
    }

    /**
     * Returns the stored undo/redo model JSON for the page, or the plain text "error" on a
     * business failure.
     */
    public ActionForward getUndoRedoDataModel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/plain; charset=UTF-8");  
        String respStr = new String();
        try
        {
            PageEditForm pageForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            respStr = lsContext.getBusinessPage().getUndoRedoDataModelJson(pageForm.getVpath());
        }
        catch (BusinessException e)
        {
            mLogger.error("An error occurred while fetching the data model.",e);
            return ajaxResponse("error", response);
        }
        return ajaxResponse(respStr, response);
    }

    /**
     * Lists the file's rendition locales whose translation status is neither TRANSLATION_NEEDED
     * nor IN_PROGRESS. Each becomes a preselected option labelled with its display locale. Any
     * exception is logged and gives an empty list, so callers treat a failure like having no
     * renditions.
     */
    private List<LocaleOption> getRenditionLocales(LiveSiteContext lsContext, String vpath)
    {
        List<LocaleOption> options = new ArrayList<LocaleOption>();
        try
        {
            BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();
            BusinessPage businessPage = lsContext.getBusinessPage();
            
            Set<TranslationStatus> excludes = new HashSet<TranslationStatus>();
            excludes.add(TranslationStatus.TRANSLATION_NEEDED);
            excludes.add(TranslationStatus.IN_PROGRESS);
            
            // Get the rendition locales
            List<Locale> renditions = businessPage.getRenditionLocales(vpath, excludes);

            // Process each of the renditions and build a locale option
            for (Locale rendition : renditions)
            {
                LocaleOption option = new LocaleOption(businessBranchConfig.getDisplayLocale(rendition, true), null);
                option.setSelected(true);
                options.add(option);            
            }
        }
        catch (Exception e)
        {
            mLogger.error("An error occurred while getting the rendition locales for the file.", e);
        }
        
        return options;
    }
    
    /**
     * Turns every locale availability for the page into an option. Locales whose localized page
     * already exists, or whose locale site is missing, are shown unselected and disabled with a
     * description key. The rest are selected. Any exception is logged and gives an empty list.
     */
    private List<LocaleOption> getLocalizePageRenditionLocales(LiveSiteContext lsContext, String vpath)
    {
        List<LocaleOption> options = new ArrayList<LocaleOption>();
        try
        {
            BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();
            BusinessPage businessPage = lsContext.getBusinessPage();
            
            List<LocaleAvailability> renditions = businessPage.getLocaleAvailability(vpath);
            // Process each of the renditions and build a locale option
            for (LocaleAvailability rendition : renditions)
            {
                LocaleOption option = new LocaleOption(businessBranchConfig.getDisplayLocale(rendition.getLocale(), true), null);
                option.setSelected(true);                
                // Exactly two availability types disable the option; any other type leaves it
                // selected.
                if (rendition.getType() == LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS)
                {
                    option.setDescriptionKey("PageEdit.G11N.CreateRenditionSelector.LocalizedPageAlreadyCreated");
                    option.setSelected(false);
                    option.setEnabled(false);
                }
                else if (rendition.getType() == LocaleAvailability.TYPE.NO_LOCALE_SITE)
                {
                    option.setDescriptionKey("PageEdit.G11N.CreateRenditionSelector.LocalizedSiteNotCreated");
                    option.setSelected(false);
                    option.setEnabled(false);
                }
                else
                {
                    option.setSelected(true);
                }
                options.add(option);            
            }
            
        }
        catch (Exception e)
        {
            mLogger.error("An error occurred while getting the rendition locales for the file.", e);
        }
        
        return options;
    }
    
    /**
     * Marks the page for translation into the locales chosen on the form by setting
     * TRANSLATION_NEEDED. Answers through jsonResponse, with a localize error message on failure
     * or an empty message set on success.
     */
    public ActionForward updateLocalizedRenditions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        try
        {
            PageEditForm pageForm = (PageEditForm) form;
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessPage businessPage = lsContext.getBusinessPage();
            
            // Set the translation status
            businessPage.setTranslationStatus(pageForm.getVpath(), getLocales(pageForm.getTranslationLocales()), TranslationStatus.TRANSLATION_NEEDED);
        }
        catch (BusinessException e)
        {
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage("PageEdit.Page.Error.Localize"));
            mLogger.error("Failed to localize",e);
            // The error is sent as a JSON reply rather than a forward, the same way as success.
            return jsonResponse(request, response, messages);
        }
        
        return jsonResponse(request, response, new ActionMessages());
    }

    public ActionForward retrieveLocalesForRenditions(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
       // Retrieve the form data
        PageEditForm pageEditForm = (PageEditForm) form; 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        List<LocaleOption> options = getLocalizePageRenditionLocales(lsContext, pageEditForm.getVpath());
        response.setContentType("text/plain; charset=UTF-8");
        Map responseMap = new HashMap();
        if (!options.isEmpty())
            responseMap.put("createRenditionDataModel", options);
        // Example: with no options the reply is {}, both when there are no renditions and when
        // loading failed.
        return ajaxResponse(JsonUtils.toJson(responseMap), response);
        
    }

    /**
     * Converts locale strings such as "en_US" to Locale objects with LocaleUtils.toLocale, and the
     * set drops duplicates. A malformed string makes toLocale throw IllegalArgumentException,
     * which is not a BusinessException.
     */
    protected Set<Locale> getLocales(String[] locales)
    {
        Set<Locale> s = new HashSet<Locale>();
        for (String l : locales)
        {
            s.add(LocaleUtils.toLocale(l));
        }
        return s;
    }    
}
