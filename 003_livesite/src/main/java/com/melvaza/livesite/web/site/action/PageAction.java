/*
 * Serves the page and template creation screens, page creation itself, choosing a workarea to edit
 * a live page, and reading or setting a page's translation status as Struts dispatch handlers that
 * share state through the PageForm and request attributes. The public createForm reads the
 * configured dissociation default and hands off to the protected createForm, which fills the
 * request with the UI context, the apply-template permission, the site list or fixed site label,
 * the templates and the page types before forwarding to the form view. createPage inserts the
 * page, optionally attaches it to a site map node, and forwards to a done view chosen by the UI
 * context. On any failure, createPage adds messages and re-renders through createForm with the
 * same messages object. The translation status handlers answer over JSON and refuse to act while
 * the page's current status is IN_PROGRESS.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPageTypes;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.business.BusinessSiteMap;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.ui.g11n.TranslationStatusOption;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.PageForm;
import com.melvaza.ui.base.auth.AuthorizationManager;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.command.CommandServlet;
import com.melvaza.ui.teamsite.access.WhichUIContext;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * This action contains handlers for creating and editing pages and for their translation status.
 */
public class PageAction extends LivesiteAction
{

    // Bean
    private static final String PARAM_SIMPLE_SITE_NAMES    = "simpleSiteNames";
    /**
     * Request attribute names under which beans are handed to the view; BEAN_SITE_BRANCH and
     * BEAN_SITE_NAME are also read back as request parameter names in editLivePage.
     */
    private static final String BEAN_SITES                 = "sites";
    private static final String BEAN_WORKAREAS             = "workareas";
    private static final String BEAN_SITE_NAME             = "siteName";
    private static final String BEAN_PAGE_NAME             = "pageName";
    private static final String BEAN_SITE_BRANCH           = "siteBranch";
    private static final String BEAN_PAGE                  = "page";
    private static final String BEAN_PAGE_TYPES            = "pageTypes";
    private static final String BEAN_TEMPLATES             = "templates";
    private static final String BEAN_CAN_APPLY_TEMPLATE    = "canApplyTemplates";
    private static final String BEAN_TEMPLATE_STAGING      = "templateStagingVPath";
    private static final String BEAN_TEMPLATE_WORKAREAS    = "templateWorkAreas";
    private static final String BEAN_WHICH_UI_CONTEXT      = "whichUI";
    /**
     * Holds the single site label shown instead of a drop-down when the form's site vpath is
     * fixed.
     */
    private static final String BEAN_FIXED_SITE_VPATH_LABEL= "fixedSiteVpathLabel";


    // Names of form methods
    private static final String METHOD_CREATE_PAGE          = "createPage";
    // Names of forward targets
    private static final String TARGET_CREATE_PAGE_FORM     = "createForm";
    /**
     * Forward names resolved through mapping.findForward, so each must match a forward declared in
     * the Struts action mapping or findForward finds nothing.
     */
    private static final String TARGET_OPEN_PAGE_CREATE     = "openPageCreate";
    private static final String TARGET_SELECT_WORKAREA      = "selectWorkarea";
    private static final String TARGET_CCPRO_CREATE_DONE    = "ccproCreateDone";
    private static final String TARGET_CCSTD_CREATE_DONE    = "ccstdCreateDone";
    /**
     * Used only when createForm finds no editable sites for a regular page.
     */
    private static final String TARGET_NO_SITES             = "noSite";

    // Names of message resource bundle elements
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE    = "Page.Error.Duplicate";
    /**
     * Template keys sit beside page keys; handlers pick one or the other from the form's
     * isTemplate flag.
     */
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_DUPLICATE= "Template.Error.Duplicate";
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK         = "Page.Error.Locked";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_LOCK         = "Template.Error.Locked";
    /**
     * Unlike the other keys, this message is built with two arguments: the canvas path and a site
     * label.
     */
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_CANVASUNAVAILABLE = "PageEdit.Error.FixedLayoutCanvasUnavailable";
    private static final String MESSAGE_RESOURCE_ERROR_LAYOUT_MISMATCH          = "PageEdit.Error.LayoutMismatch";
    private static final String MESSAGE_RESOURCE_PAGE_NO_SITES                  = "Page.Create.NoSites";
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR              = "Page.Error.Create";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR          = "Template.Error.Create";
    private static final String MESSAGE_RESOURCE_EDIT_ERROR                     = "Page.Error.Edit";


    /**
     * Opens the page creation screen
     */
    public ActionForward openPageCreate(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        // Does no form processing; it only routes to the creation screen.
        return mapping.findForward(TARGET_OPEN_PAGE_CREATE);
    }

    /**
     * Prepares for page creation, applying the configured default for template dissociation
     */
    public ActionForward createForm(
    		ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
    )
    throws IOException, ServletException
    {
    	// The form must be a PageForm or the cast fails with a ClassCastException.
    	PageForm pageForm = (PageForm) form;
    	// default for breaking the template linkage comes from the configured form defaults
    	Properties props = (Properties) WebApplicationContextUtils.getBean("livesite.CreatePageForm.defaults");
    	// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing or
    	// different value leaves the template linkage in place.
    	boolean breakLinkage = Boolean.parseBoolean(props.getProperty("dissociateFromTemplate"));
    	pageForm.setBreakTemplateLinkage(breakLinkage);

    	// A fresh, empty message set means the shared createForm starts with no errors; createPage
    	// instead passes its own messages so they show on the re-rendered form.
    	return createForm(mapping, pageForm, request, response, new ActionMessages());
    }


    /**
     * Creates the form
     */
    protected ActionForward createForm(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, ActionMessages messages) throws IOException, ServletException
    {
        // This overload is shared by both entry points and by createPage, which passes in the
        // errors it collected so they appear alongside any added here.
        PageForm pageForm = (PageForm)form;

        try
        {
            //set context UI
            ContextSet contextSet =  ContextManager.getContextSetFromRequest(request);

            //this may throw an exception if contexts are not set properly
            WhichUIContext context = (WhichUIContext)contextSet.getContext(WhichUIContext.class, true);
            // The view reads whichUI to decide which UI flavour to render.
            request.setAttribute(BEAN_WHICH_UI_CONTEXT, context.getWhichUI());

            //add the apply template permission to the request
            int canApplyTemplate = AuthorizationManager.instance().isPermitted("iw.cmd.livesite.page.apply.template", contextSet);
            // isPermitted returns an int and only 1 counts as permitted, so the attribute is the
            // string "true" or "false".
            request.setAttribute(BEAN_CAN_APPLY_TEMPLATE, String.valueOf( canApplyTemplate == 1 ));

        }
        catch (ContextValidationException cve)
        {
            // A missing UI context does not stop the form from being built; it only records an
            // error and blanks whichUI.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_PAGE_CREATE_ERROR));
            //set empty context
            request.setAttribute(BEAN_WHICH_UI_CONTEXT, "");

        }

        LiveSiteContext lsContext = null;
        try
        {
        	// The context supplies the business delegates for sites, pages and page types used
        	// below.
        	lsContext = LiveSiteContext.getInstance(request, response);
        	 BusinessSite businessSite = lsContext.getBusinessSite();
        	 BusinessPage businessPage = lsContext.getBusinessPage();
        	 BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();

            Site site = null;
            List sites = null;

            // Templates and regular pages take their site from different sources, and only regular
            // pages require an editable site.
            if (pageForm.getIsTemplate())
            {
                //If this is a template, get the current site vpath,
                //if not set, default to supplied vpath. Then pass to
                //the Business Site delegate to retrieve site tree information
                Preferences prefs = lsContext.getSession().getPreferences();

                // The user's preview site preference for this vpath is preferred; a null or empty
                // preference falls back to the form's own vpath.
                String siteVPath = prefs.getPreviewSiteVPath(pageForm.getVpath());
                if (null == siteVPath || "".equals(siteVPath))
                {
                       siteVPath = pageForm.getVpath();
                }

                site = businessSite.getCurrentSite(siteVPath);
                // For templates the choice list holds every regular site in the vpath's store, not
                // just editable ones, so it may be empty without error.
                sites = businessSite.getAvailableRegularSites(VPathHelper.getInstance().getStoreName(pageForm.getVpath()));
            }
            else
            {
                //This is a regular page so look for if we have a predefined
                //site vpath to load from.
                sites = businessSite.getEditableRegularSites(pageForm.getVpath());

                //if no sites can be edited...alert user.
                if ( sites.size() == 0 )
                {
                    // Caught by the handler at the end of this method, which turns it into the
                    // noSite forward rather than an exception.
                    throw new BusinessException(BusinessErrors.NO_SITES_AVAILABLE, "No sites...");
                }

                //Is the site vpath already known for when we create the page? If so then load site info from business delegate.
                String siteVPath = VPathHelper.getInstance().getSiteVPath(pageForm.getVpath());
                // A null site vpath means the form's vpath is not inside a site, so the first list
                // entry is used as the default selection; the size check above guarantees that
                // entry exists.
                if ( siteVPath == null)
                {
                       //need to blindly grab the first site in the list. Used for
                       //drop down box.
                       LabelValueBean lvb = (LabelValueBean)sites.get(0);
                       site = businessSite.getSite(lvb.getValue());
                }
                else
                {
                       site = businessSite.getCurrentSite(siteVPath);
                }
            }

             // now store what site we created/loaded from to the form
            pageForm.setSiteVpath(site.getVPath());

             // Only the exact, case-sensitive parameter value "true" switches to short site names;
             // any other value or no parameter keeps the full reverse vpath labels.
             boolean useSimpleSiteNames =
                Boolean.TRUE.toString().equals(request.getParameter(PARAM_SIMPLE_SITE_NAMES));

            // A fixed site shows one label and no site list, so BEAN_SITES is not set in this
            // case.
            if (pageForm.getSiteVpathFixed())
            {
                String siteLabel = useSimpleSiteNames
                    ? VPathHelper.getInstance().getSiteName(site.getVPath())
                    : VPathHelper.getInstance().getReverseVpathLabel(site.getVPath());

                request.setAttribute(BEAN_FIXED_SITE_VPATH_LABEL, siteLabel);
            }
            else if ( sites.size() > 0 )
            {
                if (useSimpleSiteNames)
                {
                    // change every LabelValueBean's Label in list
                    Iterator it = sites.iterator();
                    // Labels are rewritten in place on the beans returned by the site delegate,
                    // and the value, the site vpath, stays unchanged.
                    while (it.hasNext())
                    {
                        LabelValueBean lvb = (LabelValueBean) it.next();
                        String siteName = VPathHelper.getInstance().getSiteName(lvb.getValue());
                            lvb.setLabel(siteName);
                    }
                }

                request.setAttribute(BEAN_SITES, sites);
            }

            // Now make sure that the new vpath is set correctly on the form
            String vpath = businessPage.getNewPageVPath(site, pageForm.getVpath());
            // From here on the form carries the computed vpath of the new page rather than the
            // incoming one, and the branch check below depends on it.
            pageForm.setVpath(vpath);

            // if the vpath of the new page is on a test branch, use the template branch workareas for templates.
            String root = null;
            // On a test branch, templates come from the template branch's workareas and the first
            // workarea is the template root, so the list must not be empty; otherwise template
            // staging is the root.
            if (VPathHelper.getInstance().isInTestBranch(vpath))
            {
                BeanList workareas = businessSite.getLivesiteWorkareas(VPathHelper.getInstance().getTemplateBranch());
                request.setAttribute(BEAN_TEMPLATE_WORKAREAS, workareas);
                root = ((LabelValueBean) workareas.get(0)).getValue();
            }
              else
            {
                   root = VPathHelper.getInstance().getTemplateStaging().toString();
            }
            // The chosen root is exposed so the view and later template lookups use the same
            // location.
            request.setAttribute(BEAN_TEMPLATE_STAGING, root);
            // Templates are listed from the top of the chosen root, "/".
            request.setAttribute(BEAN_TEMPLATES, businessPage.getTemplates(root, "/"));

            // Page types are serialized to a JSON string for client-side script, filtered by site
            // and by whether a template is being created.
            request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(site, pageForm.getIsTemplate())));
            // Setting the method makes the form's submit dispatch to createPage.
            pageForm.setMethod(METHOD_CREATE_PAGE);
        }
        catch ( BusinessException e )
        {
               // Only the no-sites case is handled here; every other business error propagates to
               // the caller.
               switch ( e.getErrorCode() )
               {
                    // no editable sites
                    case BusinessErrors.NO_SITES_AVAILABLE:
                        // Clears any site vpath the form carried, since no site could be loaded.
                        pageForm.setSiteVpath(null);
                        messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_PAGE_NO_SITES));
                        saveMessages(request, messages);
                        return mapping.findForward(TARGET_NO_SITES);
                    default:
                        throw e;
               }
        }
        // Saves everything collected, including a context error from above, before showing the
        // form.
        saveMessages(request, messages);
        return mapping.findForward(TARGET_CREATE_PAGE_FORM);
    }

    /**
     * Creates and saves the page.  The only difference between this and createPage(mapping, form, request, response, messages) is that this is a Struts method so it needs to be here.
     */
    public ActionForward createPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        // Struts dispatch needs this four-argument signature; it starts with no messages so the
        // insert is attempted.
        return createPage(mapping, form, request, response, new ActionMessages()); // empty ActionMessage
    }

    /**
     * Creates and saves the page.
     */
    protected ActionForward createPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response, ActionMessages messages) throws IOException, ServletException
    {
        PageForm pageForm = (PageForm) form;

        // A non-empty incoming message set skips the insert entirely and simply re-renders the
        // form with those messages.
        if (messages.isEmpty())
        {
            try
            {
                LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
                BusinessPage businessPageIfc =  lsContext.getBusinessPage();

                // The site is resolved from the site vpath that createForm stored on the form when
                // the screen was rendered.
                Page page = businessPageIfc.insertPage(  pageForm.getName()
                        , pageForm.getPageLayoutConfigInfo()
                        , pageForm.getVpath()
                        ,  lsContext.getBusinessSite().getSite (pageForm.getSiteVpath())
                        , pageForm.getIsTemplate()
                        , pageForm.getIsPrivate()
                        , pageForm.getTemplateVpaths()
                        , pageForm.getBreakTemplateLinkage()
                        , true);

                   // if nodeId is specified, then we need to commit the page to the specified place in the site tree
                if ( pageForm.getNodeId() != null && !"".equals(pageForm.getNodeId()) )
                {
                    // Runs only for a non-null, non-empty node id; otherwise the new page is not
                    // placed in the site map.
                    BusinessSiteMap bizSiteMap =lsContext.getBusinessSiteMap();
                    bizSiteMap.applyPage(page.getVPath(), pageForm.getNodeId());
                }
                // The form now points at the created page, so a later re-render or view starts
                // from that page's vpath.
                pageForm.setVpath(page.getVPath());
                request.setAttribute(BEAN_PAGE, page);

                // Unlike createForm, this gets or creates the context set, so the only failure
                // expected from the lookup is a missing whichUI context.
                ContextSet contextSet = CommandServlet.getOrCreateContextSet(request,response,request.getSession().getServletContext());
                WhichUIContext context = (WhichUIContext)contextSet.getContext(WhichUIContext.class, true);
                // Only the exact value "ccstd" selects the standard done view; every other UI
                // value goes to the pro done view.
                if ( context.getWhichUI().equals("ccstd") )
                    return mapping.findForward(TARGET_CCSTD_CREATE_DONE);
                else
                    return mapping.findForward(TARGET_CCPRO_CREATE_DONE);
            }
            // ContextValidationException occurs if whichUI is not set.
            catch (ContextValidationException cve)
            {
                // The generic creation error key is chosen by whether a template or a page was
                // being created.
                String errorMessageKey = pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR : MESSAGE_RESOURCE_PAGE_CREATE_ERROR;
                messages.add("insertError", new ActionMessage(errorMessageKey));
            }
            // BusinessException covers duplicates, locks, layout problems and other creation failures.
            catch (BusinessException e)
            {
                // Stays null unless a branch needs a message with arguments; then it replaces the
                // plain keyed message added below.
                ActionMessage actionMessage = null;
                String errorMessageKey;

                // duplicate name
                if (BusinessErrors.DUPLICATE_RECORD == e.getErrorCode())
                {
                    // Duplicate names get a template or page variant of the message.
                    errorMessageKey = pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_DUPLICATE : MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE;
                }
                // locked
                else if (BusinessErrors.FILE_ALLREADY_LOCKED == e.getErrorCode())
                {
                    errorMessageKey = pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_LOCK : MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK;
                }
                // layout mismatch
                else if (BusinessErrors.INVALID_TYPE == e.getErrorCode())
                {
                    // A layout mismatch uses one key for both pages and templates.
                    errorMessageKey = MESSAGE_RESOURCE_ERROR_LAYOUT_MISMATCH;
                }
                // fixed layout canvas unavailable
                else if (30002 == e.getErrorCode())
                {
                    errorMessageKey = MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_CANVASUNAVAILABLE;

                    // build a "store : branch : area : site" label from the form's site vpath
                    CSVPath vpath = new CSVPath(pageForm.getSiteVpath());

                    // Joins the vpath's parts with " : ", so store "s", branch "b", area "a" and
                    // site name "n" give "s : b : a : n".
                    String label = vpath.getStoreName() + " : " + vpath.getBranchName() + " : "
                            + vpath.getAreaName() + " : "
                            + VPathHelper.getInstance().getSiteName(pageForm.getSiteVpath());
                    // The canvas path comes from the form's layout configuration and fills the
                    // message's first argument, with the site label second.
                    actionMessage = new ActionMessage(errorMessageKey, pageForm.getPageLayoutConfigInfo().getFixedLayoutCanvasPath(), label);
                }
                else
                {
                    // Only set the stack trace if it is an "other" error
                    setStackTrace(request, e);

                    // Unrecognized errors get the generic key, and only these also record the
                    // stack trace on the request.
                    errorMessageKey = pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR : MESSAGE_RESOURCE_PAGE_CREATE_ERROR;
                }
                // Uses the prebuilt message with arguments when one was made, otherwise a plain
                // message for the chosen key.
                messages.add("insertError", actionMessage != null? actionMessage : new ActionMessage(errorMessageKey));
            }
        }
        // Reached only on failure or when messages came in non-empty, because a successful insert
        // has already returned a done forward.
        saveMessages(request, messages);
        // Re-renders the creation form with the same messages object, which createForm may add to
        // and then saves again.
        return createForm(mapping, form, request, response, messages);
   }

    /**
     * Edit the live page
     */
    public ActionForward editLivePage(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response
    )  throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        // A fresh message set means the workarea lookup below is always attempted.
        return editLivePage(mapping, form, request, response, messages);
    }
    /**
     * Edit the live page
     */
    public ActionForward editLivePage(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages
    )  throws IOException, ServletException
    {
        PageForm pageForm = (PageForm)form;
        // The context is fetched before the message check, so it is obtained even when the lookup
        // is skipped.
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // Incoming messages skip both lookups and just forward with those errors saved.
        if (messages.isEmpty())
        {
             try
             {
                //set context UI
                ContextSet contextSet =  ContextManager.getContextSetFromRequest(request);

                //this may throw an exception if contexts are not set properly
                WhichUIContext context = (WhichUIContext)contextSet.getContext(WhichUIContext.class, true);
                request.setAttribute("whichUI", context.getWhichUI());
            }
            catch (ContextValidationException cve)
            {
             // A missing UI context records an error but still lets the workarea lookup run.
             messages.add("listError", new ActionMessage(MESSAGE_RESOURCE_EDIT_ERROR));
                request.setAttribute("whichUI", "");
            }
            try
            {
                // Workareas are looked up from the siteBranch and siteName request parameters plus
                // the form's vpath.
                BusinessPage businessPageIfc = lsContext.getBusinessPage();
               // get a list of the workareas for the specified page
               request.setAttribute(BEAN_WORKAREAS, businessPageIfc.getWorkareas(request.getParameter(BEAN_SITE_BRANCH),
                                                                              pageForm.getVpath(),
                                                                              request.getParameter(BEAN_SITE_NAME)));
               // The page name shown to the user is the form's vpath with ".page" appended.
               request.setAttribute(BEAN_PAGE_NAME, pageForm.getVpath() + ".page");
            }
            catch (BusinessException e)
            {
                // Business failures keep their stack trace on the request and add an edit error
                // instead of propagating.
                setStackTrace(request, e);
                messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_EDIT_ERROR));
            }
        }

        saveMessages(request, messages);
        // Always goes to the workarea selection view, which shows either the workarea list or the
        // saved errors.
        return mapping.findForward(TARGET_SELECT_WORKAREA);
    }

    /**
     * Reads the shared error context; if it holds any message, answers with a dissociation error
     * over JSON and logs the form's page name and the context, otherwise answers with no messages.
     */
    public ActionForward dissociateRendition(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        ErrorContext errorCtx = LivesiteActionHelper.getErrorContext(request, response);
        if (errorCtx.hasMessages())
        {
            PageForm pageForm = (PageForm) form;
            ActionMessages messages = new ActionMessages();
            messages.add("insertError", new ActionMessage("PageEdit.G11N.Dissociate.Error"));
            mLogger.error("Failed to dissociate " + pageForm.getName() + " from the master file");
            mLogger.error(errorCtx.toString());
            return jsonResponse(request, response, messages);
        }
        return jsonResponse(request, response, null);
    }

    /**
     * Iterates through supported types of TranslationStatus, gathering the options into a list and returns over json.
     * @param mapping the Struts ActionMapping
     * @param form the Struts ActionForm
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse
     * @return the JSON action forward

     * @see TranslationStatus
     */
    public ActionForward getTranslationStatuses(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        // The page is identified only by the vpath request parameter, not by the form.
        String vpath = request.getParameter("vpath");
        ActionMessages messages = new ActionMessages();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            // The page's current status is read from its file, both to block changes and to mark
            // the current option.
            TranslationStatus status = GlobalizationHelper.getTranslationStatusOfFile(getFile(lsContext, vpath));
            // A page whose translation is in progress gets an error naming it instead of a choice
            // list.
            if (status.equals(TranslationStatus.IN_PROGRESS))
            {
                String pageName = VPathHelper.getInstance().getPageName(vpath);
                messages.add("insertError",
                        new ActionMessage("PageEdit.G11N.TranslationStatus.Error.InProgress", pageName));
                return jsonResponse(request, response, messages);
            }
            List<TranslationStatusOption> dataModel = new ArrayList<TranslationStatusOption>();
            // Builds one option for each status except IN_PROGRESS, so the list has one entry
            // fewer than TranslationStatus.values(), and only the option equal to the current
            // status is marked selected.
            for (TranslationStatus ts : TranslationStatus.values())
            {
                if (!ts.equals(TranslationStatus.IN_PROGRESS))
                {
                    // Option labels are localized for the requesting user's locale.
                    TranslationStatusOption option = new TranslationStatusOption(ts, request.getLocale());
                    option.setSelected(ts.equals(status));
                    dataModel.add(option);
                }
            }
            // The options travel under the key translationStatusDataModel with no messages
            // attached.
            return jsonResponse(request, response, "translationStatusDataModel", dataModel, null); // null == messages
        }
        catch (Exception e)
        {
            // Any exception, whether from lookup, status reading or building options, becomes one
            // generic error over JSON and is logged with its cause.
            messages.add("insertError", new ActionMessage("PageEdit.G11N.TranslationStatus.Error.GetStatuses"));
            mLogger.error("Failed to get translation statuses", e);
            return jsonResponse(request, response, messages);
        }
    }

    /**
     * Sets the given page's translation status to the given setting, returning the possible Actionmessages over json.
     * @param mapping the Struts ActionMapping
     * @param form the Struts ActionForm
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse

     * @return the JSON action forward
     *
     * @see TranslationStatus
     */
    public ActionForward setTranslationStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        String vpath = request.getParameter("vpath");
        // The requested status arrives as a string and is converted by
        // TranslationStatus.fromString only after the in-progress check passes.
        String translationStatus = request.getParameter("translationStatus");

        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            TranslationStatus status = GlobalizationHelper.getTranslationStatusOfFile(getFile(lsContext, vpath));
            // The same guard as getTranslationStatuses: a page whose translation is in progress
            // cannot have its status changed here.
            if (status.equals(TranslationStatus.IN_PROGRESS))
            {
                String pageName = VPathHelper.getInstance().getPageName(vpath);
                messages.add("insertError",
                        new ActionMessage("PageEdit.G11N.TranslationStatus.Error.InProgress", pageName));
                return jsonResponse(request, response, messages);
            }
            // The business page delegate writes the new status for the given vpath; a null
            // messages argument in the reply signals success.
            lsContext.getBusinessPage().setTranslationStatus(vpath, TranslationStatus.fromString(translationStatus));
            return jsonResponse(request, response, null); // null == messages
        }
        catch (Exception e)
        {
            // Any exception, including a failed status conversion or write, yields one generic
            // set-status error and is logged.
            messages.add("insertError", new ActionMessage("PageEdit.G11N.TranslationStatus.Error.SetStatus"));
            mLogger.error("Failed to set translation status", e);
            return jsonResponse(request, response, messages);
        }
    }
}
