package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.GetLatestForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for the update templates process.  Obtains the list of eligible
 * templates and pages and displays those pages.  When the pages are selected
 * for update, this controller calls business layer to update pages.
 */
@Controller
@RequestMapping("/site/getLatestTemplates")
public class GetLatestTemplatesController extends LivesiteController{

    /**
     * Request attribute names read by the views. BEAN_TEMPLATES is set only by the by-template
     * view, and BEAN_PAGES only by the by-page view.
     */
    private static final String BEAN_IS_TEMPLATES = "isTemplates";
    private static final String BEAN_TEMPLATES = "templates";
    private static final String BEAN_PAGES = "pages";
    private static final String BEAN_SITE_NAME = "siteName";

    /**
     * These are message resource keys, not display text. The view resolves them after
     * saveMessages.
     */
    private static final String MESSAGE_RESOURCE_ERROR_UPDATE =
            "Template.View.Error.Update";
    private static final String MESSAGE_RESOURCE_ERROR_OVERWRITE
            = "Template.View.Error.Overwrite";
    private static final String MESSAGE_RESOURCE_ERROR_SELECT
            = "Template.View.Error.Load";

    /**
     * The display methods store one of these on the form. That makes the submitted form post to
     * the matching update endpoint below.
     */
    private static final String METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_PAGE
            = "templatesSelectiveUpdateByPage";
    private static final String METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_TEMPLATE
            = "templatesSelectiveUpdateByTemplate";

    private static final String TARGET_TEMPLATES_VIEW_BY_PAGE_FORM =
            "/Component/GetLatest/GetLatestTemplatesFormViewByPage";
    private static final String TARGET_TEMPLATES_VIEW_BY_TEMPLATE_FORM =
            "/Component/GetLatest/GetLatestTemplatesFormViewByTemplate";
    /**
     * This path is relative to the context root. The update handler redirects to it instead of
     * returning a view name.
     */
    private static final String TARGET_UPDATING =
            "/site/getLatestResults/displayProgress.sitepub?method=displayProgress";

    /**
     * Display template view.
     * @param templateUpdateForm
     * @param request
     * @param response
     * @return
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    @RequestMapping("/templatesFormViewByTemplate")
    protected String templatesFormViewByTemplate(@ModelAttribute("templateUpdateForm") GetLatestForm templateUpdateForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws IOException, ServletException {
     // Each request collects its errors in its own map.
     HashMap messages = new HashMap();

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try {
            BusinessComponentUpdater bizUpdater =
                    lsContext.getBusinessComponentUpdater();

            // The whole vpath array goes to the business layer here, while the update handler uses
            // only its first element.
            SiteInfo siteInfo =
                    bizUpdater.getTemplateUpdateInfo(templateUpdateForm.getVpath());

            request.setAttribute(BEAN_IS_TEMPLATES,
                                       siteInfo.isTemplateBranch());
            request.setAttribute(BEAN_TEMPLATES, siteInfo.getBaseTemplatesForUpdate());
            request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
        }
        catch (BusinessException e) {
            // On failure the view still renders. It gets an empty site name, no templates
            // attribute and the load-error message.
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_SELECT);
            request.setAttribute(BEAN_SITE_NAME, "");
        }
        // Messages are saved only when an error was recorded.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        // This is set even after a load failure, so the form always posts to the by-template
        // update.
        templateUpdateForm.setMethod(METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_TEMPLATE);
        return TARGET_TEMPLATES_VIEW_BY_TEMPLATE_FORM;
    }

    
    /**
     * Display page view.
     * @param templateUpdateForm
     * @param request
     * @param response
     * @return
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    @RequestMapping("/templatesFormViewByPage")
    protected String templatesFormViewByPage(@ModelAttribute("templateUpdateForm") GetLatestForm templateUpdateForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws IOException, ServletException {
        // Same flow as templatesFormViewByTemplate, but this one exposes the pages list and routes
        // the form to the by-page update.
        HashMap messages = new HashMap();

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try {
            BusinessComponentUpdater bizUpdater =
                    lsContext.getBusinessComponentUpdater();

            SiteInfo siteInfo =
                    bizUpdater.getTemplateUpdateInfo(templateUpdateForm.getVpath());

            request.setAttribute(BEAN_IS_TEMPLATES,
                                       siteInfo.isTemplateBranch());
            request.setAttribute(BEAN_PAGES, siteInfo.getPagesForTemplateUpdate());
            request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
        }
        catch (BusinessException e) {
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_ERROR_SELECT);
            request.setAttribute(BEAN_SITE_NAME, "");
        }
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }
        templateUpdateForm.setMethod(METHOD_TEMPLATES_SELECTIVE_UPDATE_BY_PAGE);
        return TARGET_TEMPLATES_VIEW_BY_PAGE_FORM;
    }

     /**
     * Update a list of selected pages.
     *
     * @param templateUpdateForm
     * @param request
     * @param response
     * @return
     * @throws IOException
     * @throws ServletException
     */
     @RequestMapping("/templatesSelectiveUpdate")
     protected String templatesSelectiveUpdate(@ModelAttribute("templateUpdateForm") GetLatestForm templateUpdateForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response,
                                             boolean isViewByPage)
            throws IOException, ServletException {
        HashMap messages = new HashMap();

        // Update IDs are read from the request parameters onto the form. This must happen before
        // getUpdateIDs is called below.
        templateUpdateForm.setUpdateIDs(request);
        boolean isOverwrite = templateUpdateForm.getOverwrite();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater =
                lsContext.getBusinessComponentUpdater();
        try {
            // Only the first vpath is updated. The second argument is always null here and the
            // last is always true.
            bizUpdater.updatePages(templateUpdateForm.getVpath()[0], null,
                                   templateUpdateForm.getUpdateIDs(),
                                   isOverwrite, true);
        }
        catch (BusinessException e) {
            // The pending update is cancelled before the error is recorded.
            bizUpdater.cancelUpdate();
            setStackTrace(request, e);
            // An overwrite request gets its own error key, separate from a plain update.
            String message = (isOverwrite)?
                    MESSAGE_RESOURCE_ERROR_OVERWRITE:
                    MESSAGE_RESOURCE_ERROR_UPDATE;
            messages.put("updateError", message);
        }

        if (!messages.isEmpty()) {
            saveMessages(request, messages);
            return isViewByPage ? templatesFormViewByPage(templateUpdateForm, request, response)
                    : templatesFormViewByTemplate(templateUpdateForm, request, response);
        }
        //goto progress page
        response.sendRedirect(request.getContextPath()
                                        + TARGET_UPDATING);
        // Returning null tells Spring that the redirect has already committed the response.
        return null;        
    }


    /**
     * Method called when the update templates form is submitted.
     *
     * @param templateUpdateForm  GetLatestForm.
     * @param request  The servlet request we are processing
     * @param response  A reference to the HttpServletResponse
     * @return forward
     * @throws IOException  If an error occurs while forwarding the request.
     * @throws ServletException If an exception occurred during servlet processing
     */
    @RequestMapping("/templatesSelectiveUpdateByTemplate")
    public String templatesSelectiveUpdateByTemplate(@ModelAttribute("templateUpdateForm") GetLatestForm templateUpdateForm,
                                                     HttpServletRequest request,
                                                     HttpServletResponse response)
            throws IOException, ServletException {
        // Both submit endpoints share templatesSelectiveUpdate and differ only in the flag they
        // pass.
        return templatesSelectiveUpdate(templateUpdateForm, request, response, false);
    }

    /**
     * Method called when the update templates form is submitted.
     *
     * @param templateUpdateForm  GetLatestForm.
     * @param request  The servlet request we are processing
     * @param response  A reference to the HttpServletResponse
     * @return forward
     * @throws IOException  If an error occurs while forwarding the request.
     * @throws ServletException If an exception occurred during servlet processing
     */
    @RequestMapping("/templatesSelectiveUpdateByPage")
    public String templatesSelectiveUpdateByPage(@ModelAttribute("templateUpdateForm") GetLatestForm templateUpdateForm,
                                                     HttpServletRequest request,
                                                     HttpServletResponse response)
            throws IOException, ServletException {
        return templatesSelectiveUpdate(templateUpdateForm, request, response, true);
    }
}
