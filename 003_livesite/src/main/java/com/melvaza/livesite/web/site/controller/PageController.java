/*
 * Spring MVC handlers under /site/page that build the page and template creation form, create the
 * page, list workareas for editing a page, and read or change a file's translation status.
 * createForm gathers sites, templates, page types and permission flags into request attributes and
 * sets the form's next method to createPage. createPage validates the form and inserts the page
 * through the business layer; on any validation or business failure it records message keys and
 * re-renders by calling createForm again with the submitted form. Each handler builds its own
 * messages map and passes it to saveMessages or jsonResponse, so no message state is kept between
 * requests. Both translation-status handlers stop with an error when the file's current status is
 * in progress.
 */
package com.melvaza.livesite.web.site.controller;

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
import com.melvaza.livesite.web.LivesiteController;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Spring controller for creating pages and templates, choosing a workarea to edit a page in, and
 * reading or setting a page's translation status. Handlers put their results into request
 * attributes and a messages map of their own, and return view names or JSON.
 */
@Controller
@RequestMapping("/site/page")
public class PageController
        extends LivesiteController {
    /**
     * Request parameter that switches site labels from reverse vpath labels to plain site names,
     * but only when its value is exactly "true".
     */
    private static final String PARAM_SIMPLE_SITE_NAMES = "simpleSiteNames";
    /**
     * Request attribute names that the views read; the handlers below set them with setAttribute.
     */
    private static final String BEAN_SITES = "sites";
    private static final String BEAN_WORKAREAS = "workareas";
    private static final String BEAN_SITE_NAME = "siteName";
    private static final String BEAN_PAGE_NAME = "pageName";
    private static final String BEAN_SITE_BRANCH = "siteBranch";
    private static final String BEAN_PAGE = "page";
    private static final String BEAN_PAGE_TYPES = "pageTypes";
    private static final String BEAN_TEMPLATES = "templates";
    private static final String BEAN_CAN_APPLY_TEMPLATE = "canApplyTemplates";
    private static final String BEAN_TEMPLATE_STAGING = "templateStagingVPath";
    private static final String BEAN_TEMPLATE_WORKAREAS = "templateWorkAreas";
    private static final String BEAN_WHICH_UI_CONTEXT = "whichUI";
    private static final String BEAN_FIXED_SITE_VPATH_LABEL = "fixedSiteVpathLabel";
    /**
     * Name of the handler the create form's script calls on submit; createForm stores it on the
     * form.
     */
    private static final String METHOD_CREATE_PAGE = "createPage";
    /**
     * View names returned by the handlers.
     */
    private static final String TARGET_CREATE_PAGE_FORM = "/Site/Page/CreatePageForm";
    private static final String TARGET_OPEN_PAGE_CREATE = "/Site/Page/OpenPageCreate";
    private static final String TARGET_SELECT_WORKAREA = "/Site/Page/SelectWorkareaPageEditForm";
    private static final String TARGET_CCPRO_CREATE_DONE = "/Site/Page/ccpro-create-done";
    private static final String TARGET_CCSTD_CREATE_DONE = "Site/Page/ccstd-create-done";
    private static final String TARGET_NO_SITES = "/Site/Page/Edit/NoSite";
    /**
     * Message resource keys; they are stored as map values under entries such as insertError or
     * selectError and resolved through saveMessages or jsonResponse.
     */
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE = "Page.Error.Duplicate";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_DUPLICATE = "Template.Error.Duplicate";
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK = "Page.Error.Locked";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_LOCK = "Template.Error.Locked";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_CANVASUNAVAILABLE = "PageEdit.Error.FixedLayoutCanvasUnavailable";
    private static final String MESSAGE_RESOURCE_ERROR_LAYOUT_MISMATCH = "PageEdit.Error.LayoutMismatch";
    private static final String MESSAGE_RESOURCE_PAGE_NO_SITES = "Page.Create.NoSites";
    private static final String MESSAGE_RESOURCE_PAGE_CREATE_ERROR = "Page.Error.Create";
    private static final String MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR = "Template.Error.Create";
    private static final String MESSAGE_RESOURCE_EDIT_ERROR = "Page.Error.Edit";
    /**
     * Key whose resolved text becomes the first argument of every validation message in
     * createPage.
     */
    private static final String PAGE_CREATE_PAGENAME = "Page.Create.PageName";

    /**
     * Open the page creation view for the given vpath.
     */

    @RequestMapping("/openPageCreate")
    public String openPageCreate(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        // Only copies the form's vpath into the "vPath" attribute; the view does the rest.
        request.setAttribute("vPath", pageForm.getVpath());
        return TARGET_OPEN_PAGE_CREATE;
    }

    /**
     * Create form and set methodToCall for the next form.
     */

    @RequestMapping("/createForm")
    protected String createForm(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                HttpServletResponse response)
            throws IOException, ServletException {

        // Boolean.parseBoolean returns true only for "true" in any letter case, so a missing or
        // other value leaves new pages linked to their template.
        Properties props = (Properties) WebApplicationContextUtils.getBean("livesite.CreatePageForm.defaults");
        boolean breakLinkage = Boolean.parseBoolean(props.getProperty("dissociateFromTemplate"));
        pageForm.setBreakTemplateLinkage(breakLinkage);

        // Collected messages are saved once at the end, or earlier on the no-sites path.
        HashMap<String, String> messages = new HashMap<String, String>();

        ContextSet contextSet;

        try {
            // The context set is read straight from the session here, whereas createPage uses
            // getOrCreateContextSet.
            contextSet = (ContextSet) request.getSession().getAttribute("contextSet");

            WhichUIContext context = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);

            request.setAttribute(BEAN_WHICH_UI_CONTEXT, context.getWhichUI());

            AuthorizationManager authManager = AuthorizationManager.instance();
            // isPermitted returns an int; only 1 counts as permitted, and the attribute holds the
            // string "true" or "false".
            int canApplyTemplate = authManager.isPermitted("iw.cmd.livesite.page.apply.template", contextSet);

            request.setAttribute(BEAN_CAN_APPLY_TEMPLATE, String.valueOf(canApplyTemplate == 1));
        } catch (ContextValidationException cve) {
            messages.put("selectError", MESSAGE_RESOURCE_PAGE_CREATE_ERROR);
            request.setAttribute(BEAN_WHICH_UI_CONTEXT, "");
        }

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessSite businessSite = lsContext.getBusinessSite();
            BusinessPage businessPage = lsContext.getBusinessPage();
            BusinessPageTypes businessPageTypes = lsContext.getBusinessPageTypes();

            // Get a Site.
            Site site = null;
            List sites = null;
            if (pageForm.getIsTemplate()) {
                Preferences prefs = lsContext.getSession().getPreferences();
                // Templates preview against the site saved in the preferences for this vpath; a
                // null or empty preference falls back to the form's own vpath.
                String siteVPath = prefs.getPreviewSiteVPath(pageForm.getVpath());

                if (null == siteVPath || "".equals(siteVPath)) {
                    siteVPath = pageForm.getVpath();
                }

                site = businessSite.getCurrentSite(siteVPath);

                // Templates may target any available regular site in the vpath's store, not only
                // the editable ones.
                sites = businessSite.getAvailableRegularSites(VPathHelper.getInstance().getStoreName(pageForm.getVpath()));
            } else {
                // Regular pages need at least one editable site; an empty list raises
                // NO_SITES_AVAILABLE, which the catch below turns into the no-sites view.
                sites = businessSite.getEditableRegularSites(pageForm.getVpath());

                if (sites.size() == 0) {
                    throw new BusinessException(BusinessErrors.NO_SITES_AVAILABLE, "No sites...");
                }

                String siteVPath = VPathHelper.getInstance().getSiteVPath(pageForm.getVpath());

                // When the vpath is not inside a site, the first editable site becomes the
                // default; with sites [A, B] the form starts on A.
                if (siteVPath == null) {
                    LabelValueBean lvb = (LabelValueBean) sites.get(0);
                    site = businessSite.getSite(lvb.getValue());
                } else {
                    site = businessSite.getCurrentSite(siteVPath);
                }
            }

            // createPage later resolves the target site from this stored vpath.
            pageForm.setSiteVpath(site.getVPath());

            // String.equals is case-sensitive, so "TRUE" leaves reverse vpath labels in place.
            boolean useSimpleSiteNames = Boolean.TRUE.toString().equals(request.getParameter(PARAM_SIMPLE_SITE_NAMES));

            // A fixed site gets a single label attribute and no sites list; otherwise the list is
            // exposed only if it has entries.
            if (pageForm.getSiteVpathFixed()) {
                String siteLabel = useSimpleSiteNames
                                   ? VPathHelper.getInstance().getSiteName(site.getVPath())
                                   : VPathHelper.getInstance().getReverseVpathLabel(site.getVPath());

                request.setAttribute(BEAN_FIXED_SITE_VPATH_LABEL, siteLabel);
            } else if (sites.size() > 0) {
                // Relabelling changes the LabelValueBean objects inside the list the business
                // layer returned, while their values stay as site vpaths.
                if (useSimpleSiteNames) {
                    Iterator it = sites.iterator();

                    while (it.hasNext()) {
                        LabelValueBean lvb = (LabelValueBean) it.next();
                        String siteName = VPathHelper.getInstance().getSiteName(lvb.getValue());
                        lvb.setLabel(siteName);
                    }
                }

                request.setAttribute(BEAN_SITES, sites);
            }

            // Come up with a default VPath for the page to be.
            // Leave the user to determine their intention.

            String vpath = businessPage.getNewPageVPath(site, pageForm.getVpath());
            // The form vpath is replaced by the suggested new page vpath only after the site
            // lookups above have used the original vpath.
            pageForm.setVpath(vpath);

            String root = null;

            // In the test branch, templates come from the first workarea of the template branch,
            // so at least one workarea is expected; otherwise they come from template staging.
            if (VPathHelper.getInstance().isInTestBranch(vpath)) {
                BeanList workareas = businessSite.getLivesiteWorkareas(VPathHelper.getInstance().getTemplateBranch());
                request.setAttribute(BEAN_TEMPLATE_WORKAREAS, workareas);

                root = ((LabelValueBean) workareas.get(0)).getValue();
            } else {
                root = VPathHelper.getInstance().getTemplateStaging().toString();
            }

            // The chosen root is exposed so the view knows where the template list came from.
            request.setAttribute(BEAN_TEMPLATE_STAGING, root);
            // Templates are listed from the root's top folder "/".
            request.setAttribute(BEAN_TEMPLATES, businessPage.getTemplates(root, "/"));

            // Don't set selectable page types which are not included in the
            // current site's arm.
            request.setAttribute(BEAN_PAGE_TYPES, JsonUtils.toJson(businessPageTypes.getPageTypes(site, pageForm.getIsTemplate())));

            // For the javascript to call a different method
            // for the next form.
            pageForm.setMethod(METHOD_CREATE_PAGE);
        } catch (BusinessException e) {
            // Only NO_SITES_AVAILABLE is handled: the site vpath is cleared and the no-sites view
            // is shown; every other business error propagates to the caller.
            switch (e.getErrorCode()) {
                case BusinessErrors.NO_SITES_AVAILABLE:
                    pageForm.setSiteVpath(null);
                    messages.put("insertError", MESSAGE_RESOURCE_PAGE_NO_SITES);
                    saveMessages(request, messages);
                    return TARGET_NO_SITES;

                default:
                    throw e;
            }
        }

        // The final save is skipped when an error_occured request attribute is already present.
        if (request.getAttribute("error_occured") == null) {
            saveMessages(request, messages);
        }

        return TARGET_CREATE_PAGE_FORM;
    }

    /**
     * Create page.
     */

    @RequestMapping("/createPage")
    protected String createPage(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                HttpServletResponse response)
            throws IOException, ServletException {
        Page page;

        HashMap<String, String> messages = new HashMap<String, String>();
        // Arguments are keyed by the same entry name or message key as the message they fill, so
        // saveMessages can pair each message with its arguments.
        HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();

        // Validation uses only the ValidationConstraints group.
        Set<ConstraintViolation<PageForm>> violations = validator.validate(pageForm, ValidationConstraints.class);
        // The localized page-name label fills the first placeholder of each validation message.
        String pageName = getMessage(request, PAGE_CREATE_PAGENAME);
        int maxValue = PAGE_NAME_MAX_LENGTH;
        // Every violation writes the same error_occured entry, so only the last one processed is
        // shown.
        for (ConstraintViolation<PageForm> violation : violations) {
            messages.put("error_occured", violation.getMessage());
            errorMessageArguments.put("error_occured", new Object[] {pageName});

            // A violation whose constraint carries a max attribute switches to the maxlength
            // message when the name really is longer. For example, with max 50 and a 60-character
            // name, the key becomes Global.JavascriptError.maxlength with arguments [label, 50].
            if (violation.getConstraintDescriptor().getAttributes().get("max") != null) {
                maxValue = (Integer) violation.getConstraintDescriptor().getAttributes().get("max");
                if (pageForm.getName().length() > maxValue) {
                    messages.put("error_occured", "Global.JavascriptError.maxlength");
                    errorMessageArguments.put("error_occured", new Object[] {pageName, maxValue});
                }
            }
        }

        // Any violation stops creation; messages are saved and the form is rebuilt by createForm
        // with the submitted values.
        if (!violations.isEmpty()) {
            if (errorMessageArguments.isEmpty()) {
                saveMessages(request, messages);
            } else {
                saveMessages(request, messages, errorMessageArguments);
            }

            return createForm(pageForm, request, response);
        }

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            com.melvaza.livesite.business.BusinessPage businessPageIfc = lsContext.getBusinessPage();
            // The target site is resolved from the site vpath that createForm stored on the form,
            // and the form's template vpaths and break-linkage flag are passed through unchanged.
            page =
                    businessPageIfc.insertPage(pageForm.getName(), pageForm.getPageLayoutConfigInfo(),
                            pageForm.getVpath(),
                            lsContext.getBusinessSite().getSite(pageForm.getSiteVpath()),
                            pageForm.getIsTemplate(), pageForm.getIsPrivate(), pageForm.getTemplateVpaths(),
                            pageForm.getBreakTemplateLinkage(), true);

            // Attach the page to the selected site map node
            if ((pageForm.getNodeId() != null) && !("".equals(pageForm.getNodeId()))) {
                // A page is attached to a site map node only when a non-empty node id was
                // submitted.
                BusinessSiteMap bizSiteMap = lsContext.getBusinessSiteMap();
                bizSiteMap.applyPage(page.getVPath(), pageForm.getNodeId());
            }

            // The form now points at the created page's vpath for the done view.
            pageForm.setVpath(page.getVPath());

            request.setAttribute(BEAN_PAGE, page);
            // Unlike createForm, this creates the context set if the session has none.
            ContextSet contextSet =
                    CommandServlet.getOrCreateContextSet(request, response, request.getSession().getServletContext());
            WhichUIContext context = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);

            // Only the UI value "ccstd" selects the standard done view; every other value selects
            // the pro done view.
            if (context.getWhichUI().equals("ccstd")) {
                return TARGET_CCSTD_CREATE_DONE;
            } else {
                return TARGET_CCPRO_CREATE_DONE;
            }
        } catch (ContextValidationException cve) {
            // A context failure maps to the generic create error, for a page or a template
            // depending on the form.
            String errorMessageKey =
                    pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR
                                             : MESSAGE_RESOURCE_PAGE_CREATE_ERROR;
            messages.put("insertError", errorMessageKey);
        } catch (BusinessException e) {
            String errorMessageKey = null;
            String errorMessageKeyWithArguments = null;

            // Business error codes map to duplicate, lock or layout-mismatch keys, each split by
            // page or template where the key differs.
            if (BusinessErrors.DUPLICATE_RECORD == e.getErrorCode()) {
                errorMessageKey =
                        pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_DUPLICATE
                                                 : MESSAGE_RESOURCE_PAGE_CREATE_ERROR_DUPLICATE;
            } else if (BusinessErrors.FILE_ALLREADY_LOCKED == e.getErrorCode()) {
                errorMessageKey =
                        pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_LOCK
                                                 : MESSAGE_RESOURCE_PAGE_CREATE_ERROR_LOCK;
            } else if (BusinessErrors.INVALID_TYPE == e.getErrorCode()) {
                errorMessageKey = MESSAGE_RESOURCE_ERROR_LAYOUT_MISMATCH;
            } else if (30002 == e.getErrorCode()) {
                // Error code 30002 is the only case that uses a message with arguments: the
                // requested layout config info and a readable site label.
                errorMessageKeyWithArguments = MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR_CANVASUNAVAILABLE;

                CSVPath vpath = new CSVPath(pageForm.getSiteVpath());

                // The label joins the store, branch and area names with the site name; for store
                // S, branch B, area A and site X it reads "S : B : A : X".
                String label =
                        vpath.getStoreName() + " : " + vpath.getBranchName() + " : " + vpath.getAreaName() + " : " +
                        VPathHelper.getInstance().getSiteName(pageForm.getSiteVpath());

                errorMessageArguments.put(errorMessageKeyWithArguments, new Object[] {pageForm.getPageLayoutConfigInfo(), label});
            } else {
                // Unrecognised codes attach the stack trace to the request and fall back to the
                // generic create error.
                setStackTrace(request, e);
                errorMessageKey =
                        pageForm.getIsTemplate() ? MESSAGE_RESOURCE_TEMPLATE_CREATE_ERROR
                                                 : MESSAGE_RESOURCE_PAGE_CREATE_ERROR;
            }

            // The argument-bearing key is chosen whenever the argument map has entries, which only
            // the 30002 branch adds.
            messages.put("insertError", errorMessageArguments != null && !errorMessageArguments.isEmpty() ?
                                        errorMessageKeyWithArguments :
                                        errorMessageKey);
        }

        // The argument map is created at the start of the method, so the three-argument save runs
        // here even when the map is empty.
        if (errorMessageArguments != null) {
            saveMessages(request, messages, errorMessageArguments);
        } else {
            saveMessages(request, messages);
        }

        // On any failure the form is rebuilt by createForm, which again suggests a vpath and
        // resets the next method.
        return createForm(pageForm, request, response);
    }


    /**
     * Pick workareas available for the page to be edited.
     */

    @RequestMapping("/editLivePage")
    public String editLivePage(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                               HttpServletResponse response)
            throws IOException, ServletException {
        // LiveSiteContext is obtained before any message handling and supplies the business page
        // service below.
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        HashMap<String, String> messages = new HashMap<String, String>();

        if (messages.isEmpty()) {
            // Put the current UI ("whichUI") into the request for the view.
            try {
                // Here the context set is taken from the request through ContextManager rather
                // than from the session.
                ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
                WhichUIContext context = (WhichUIContext) contextSet.getContext(WhichUIContext.class, true);

                request.setAttribute(BEAN_WHICH_UI_CONTEXT, context.getWhichUI());
            } catch (ContextValidationException cve) {
                // A context failure still lets the workarea lookup run, with an empty whichUI.
                messages.put("listError", MESSAGE_RESOURCE_EDIT_ERROR);
                request.setAttribute(BEAN_WHICH_UI_CONTEXT, "");
            }

            try {
                com.melvaza.livesite.business.BusinessPage businessPageIfc = lsContext.getBusinessPage();
                // Workareas are looked up from the siteBranch and siteName request parameters
                // together with the form's vpath.
                request.setAttribute(BEAN_WORKAREAS, businessPageIfc.getWorkareas(request.getParameter(BEAN_SITE_BRANCH),
                        pageForm.getVpath(),
                        request.getParameter(BEAN_SITE_NAME)));
                // The page name shown is the vpath with ".page" appended; "/site/home" becomes
                // "/site/home.page".
                request.setAttribute(BEAN_PAGE_NAME, pageForm.getVpath() + ".page");
            } catch (BusinessException e) {
                setStackTrace(request, e);

                messages.put("selectError", MESSAGE_RESOURCE_EDIT_ERROR);
            }
        }

        // Messages are saved even when empty, and the workarea view is returned in every case.
        saveMessages(request, messages);
        return TARGET_SELECT_WORKAREA;
    }

    @RequestMapping("/dissociateRendition")
    public String dissociateRendition(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                      HttpServletResponse response)
            throws IOException, ServletException {
        // This handler only reports the outcome: any message in the request's error context yields
        // a JSON error and two log lines, otherwise JSON with no messages.
        ErrorContext errorCtx = LivesiteControllerHelper.getErrorContext(request, response);
        HashMap<String, String> messages = new HashMap<String, String>();

        if (errorCtx.hasMessages()) {
            messages.put("insertError", "PageEdit.G11N.Dissociate.Error");

            mLogger.error("Failed to dissociate " + pageForm.getName() + " from the master file");
            mLogger.error(errorCtx.toString());

            return jsonResponse(request, response, messages);
        }

        return jsonResponse(request, response, null);
    }

    @RequestMapping("/getTranslationStatuses")
    public String getTranslationStatuses(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                         HttpServletResponse response)
            throws IOException, ServletException {
        // The vpath comes from the request parameter, not from the bound form.
        String vpath = request.getParameter("vpath");
        HashMap<String, String> messages = new HashMap<String, String>();
        HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            // getFile resolves the vpath to a file, and its current translation status decides the
            // response.
            TranslationStatus status = GlobalizationHelper.getTranslationStatusOfFile(getFile(lsContext, vpath));

            // A file whose translation is in progress gets only an error response with the page
            // name, and no options.
            if (status.equals(TranslationStatus.IN_PROGRESS)) {
                String pageName = VPathHelper.getInstance().getPageName(vpath);

                errorMessageArguments.put("PageEdit.G11N.TranslationStatus.Error.InProgress", new Object[] {pageName});
                messages.put("insertError", "PageEdit.G11N.TranslationStatus.Error.InProgress");

                return jsonResponse(request, response, messages);
            }

            List<TranslationStatusOption> dataModel = new ArrayList<TranslationStatusOption>();

            // An option is built for every status except IN_PROGRESS, labelled for the request
            // locale; only the option equal to the file's current status is marked selected.
            for (TranslationStatus ts : TranslationStatus.values()) {
                if (!ts.equals(TranslationStatus.IN_PROGRESS)) {
                    TranslationStatusOption option = new TranslationStatusOption(ts, request.getLocale());
                    option.setSelected(ts.equals(status));

                    dataModel.add(option);
                }
            }

            // The options go into the JSON under translationStatusDataModel with no messages.
            return jsonResponse(request, response, "translationStatusDataModel", dataModel, null);

        } catch (Exception e) {
            // Any exception, including runtime ones, produces the GetStatuses error key and a
            // logged stack trace.
            messages.put("insertError", "PageEdit.G11N.TranslationStatus.Error.GetStatuses");

            mLogger.error("Failed to get translation statuses", e);

            return jsonResponse(request, response, null, null, messages);
        }
    }

    @RequestMapping("/setTranslationStatus")
    public String setTranslationStatus(@ModelAttribute("pageForm") PageForm pageForm, HttpServletRequest request,
                                       HttpServletResponse response)
            throws IOException, ServletException {
        HashMap<String, String> messages = new HashMap<String, String>();
        HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();

        // Both the vpath and the new status name come from request parameters.
        String vpath = request.getParameter("vpath");
        String translationStatus = request.getParameter("translationStatus");

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            TranslationStatus status = GlobalizationHelper.getTranslationStatusOfFile(getFile(lsContext, vpath));

            // The same in-progress guard as in getTranslationStatuses runs before any change is
            // written.
            if (status.equals(TranslationStatus.IN_PROGRESS)) {
                String pageName = VPathHelper.getInstance().getPageName(vpath);

                errorMessageArguments.put("PageEdit.G11N.TranslationStatus.Error.InProgress", new Object[] {pageName});
                messages.put("insertError", "PageEdit.G11N.TranslationStatus.Error.InProgress");

                return jsonResponse(request, response, messages);
            }

            // The parameter string is converted with TranslationStatus.fromString before the
            // business page service stores it for the vpath.
            lsContext.getBusinessPage().setTranslationStatus(vpath, TranslationStatus.fromString(translationStatus));

            // Success returns JSON with no messages.
            return jsonResponse(request, response, null);
        } catch (Exception e) {
            // Any exception from the lookup, the conversion or the update produces the SetStatus
            // error key and a logged stack trace.
            messages.put("insertError", "PageEdit.G11N.TranslationStatus.Error.SetStatus");

            mLogger.error("Failed to set translation status", e);

            return jsonResponse(request, response, messages);
        }
    }
}
