/*
 * Serves the pages for checking and starting component updates on the site paths held in the
 * GetLatestForm. The display methods ask BusinessComponentUpdater for a SiteInfo, copy its pages
 * or components, site name and template flag into request attributes, and forward to a named
 * target. The update methods start an update through updatePages and forward to the progress
 * monitor. If any message was collected, they instead call the matching display method with the
 * same ActionMessages, so the errors appear on the redisplayed form. The class declares no fields
 * besides constants, so all per-call state lives in the request and the form.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.GetLatestForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Check and update components.
 * This action redirects to all forms that allow the user
 * to check and update components in LiveSite.
 *
 */
public class GetLatestComponentsAction extends LivesiteAction
{
    /** List names. */
    private static final String BEAN_IS_TEMPLATES = "isTemplates";
    private static final String BEAN_COMPONENTS = "components";
    private static final String BEAN_PAGES = "pages";
    /**
     * Set only by componentsForm, to the string "true", when no update is needed and the site has
     * no pages at all.
     */
    private static final String BEAN_NO_VALID_PAGES = "noValidPages";
    private static final String BEAN_SITE_NAME = "siteName";

    /** ResourceBundle keys for error messages. */
    private static final String MESSAGE_RESOURCE_ERROR_UPDATE =
                                                "Component.View.Error.Update";
    /**
     * Chosen instead of the plain update key whenever the failed update was an overwrite.
     */
    private static final String MESSAGE_RESOURCE_ERROR_OVERWRITE =
                                                "Component.View.Error.Overwrite";
    /**
     * Reported under the "selectError" property when update info for a display page cannot be
     * read.
     */
    private static final String MESSAGE_RESOURCE_ERROR_SELECT =
                                                "Component.View.Error.Load";

    /** Method keys. */
    private static final String METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_PAGE =
                                                "componentsSelectiveUpdateByPage";
    /**
     * Both strings equal the names of the public selective update methods below. The display
     * methods store them in the form, so the next submission of that form is routed to the
     * matching update.
     */
    private static final String METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_COMPONENT =
                                                "componentsSelectiveUpdateByComponent";

    /** Target keys. */
    private static final String TARGET_COMPONENTS_FORM =
                                                "componentsForm";
    /**
     * These are forward names resolved through mapping.findForward, so each must exist in the
     * action mapping.
     */
    private static final String TARGET_COMPONENTS_VIEW_BY_PAGE_FORM =
                                                "componentsFormViewByPage";
    private static final String TARGET_COMPONENTS_VIEW_BY_COMPONENT_FORM =
                                                "componentsFormViewByComponent";
    /**
     * Progress monitor forward, returned only when an update was started and no message was
     * collected.
     */
    private static final String TARGET_UPDATING =
                                                "updating";


    /**
     * Public entry point that starts with an empty ActionMessages, so messages are saved only if
     * the lookup below fails.
     */
    public ActionForward componentsForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsForm(mapping, form, request, response, new ActionMessages());
    }

    /** Display default component update page. */
    private ActionForward componentsForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        // The cast requires the configured form to be a GetLatestForm; any other form type throws
        // ClassCastException.
        GetLatestForm updateForm = (GetLatestForm) form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            // Retrieve the update info for the selected projects.
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            // Uses the preliminary lookup, unlike the selective views, which call
            // getComponentUpdateInfo.
            SiteInfo siteInfo = bizUpdater.getPreliminaryUpdateInfo(updateForm.getVpath());

            // Place updatable pages in the request scope.
            if (siteInfo.isNeedingUpdate())
            {
                // When an update is needed, getAllPages is published rather than getPages.
                request.setAttribute(BEAN_PAGES, siteInfo.getAllPages());
            }
            else if (siteInfo.getPages().size() == 0)
            {
                // Reached only when no update is needed. If pages exist but none need an update,
                // neither the pages nor this flag is set.
                request.setAttribute(BEAN_NO_VALID_PAGES, "true");
            }

            // Place other bean info in the request scope.
            request.setAttribute(BEAN_IS_TEMPLATES, siteInfo.isTemplateBranch());
            request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
        }
        catch (Exception e)
        {
            // Catches every Exception, not only BusinessException, so any lookup failure still
            // produces the main form with an error message.
            setStackTrace(request, e);
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SELECT));
            // An empty site name keeps the attribute present for the page even when no SiteInfo
            // was read.
            request.setAttribute(BEAN_SITE_NAME, "");
            mLogger.error("Error reading component update info: ", e);
        }

        // The messages may already hold errors from componentsGlobalUpdate, which are saved
        // together with any new one.
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        return mapping.findForward(TARGET_COMPONENTS_FORM);
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward componentsFormViewByComponent(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsFormViewByComponent(mapping, form, request, response, new ActionMessages());
    }

    /** Display selective component update page, listed by component. */
    protected ActionForward componentsFormViewByComponent(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        GetLatestForm updateForm = (GetLatestForm) form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            // Retrieve the update info for the selected projects.
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            // The by-component and by-page views make this same call and differ only in which
            // SiteInfo list they publish.
            SiteInfo siteInfo = bizUpdater.getComponentUpdateInfo(updateForm.getVpath());

            // Place updatable components in the request scope.
            request.setAttribute(BEAN_IS_TEMPLATES, siteInfo.isTemplateBranch());
            // Publishes base components, which the user selects by ID for
            // componentsSelectiveUpdateByComponent.
            request.setAttribute(BEAN_COMPONENTS, siteInfo.getBaseComponentsForUpdate());

            // Place other bean info in the request scope.
            request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            // Only a BusinessException is turned into a message here; other runtime exceptions
            // propagate out of the action.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SELECT));
            request.setAttribute(BEAN_SITE_NAME, "");
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        // Make sure that future submissions are directed toward
        // the correct method.
        updateForm.setMethod(METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_COMPONENT);

        // The form method is set even after an error, so a retry from this page still reaches the
        // by-component update.
        return mapping.findForward(TARGET_COMPONENTS_VIEW_BY_COMPONENT_FORM);
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward componentsFormViewByPage(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsFormViewByPage(mapping, form, request, response, new ActionMessages());
    }

    /** Display selective component update page, listed by page. */
    protected ActionForward componentsFormViewByPage(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        GetLatestForm updateForm = (GetLatestForm) form;
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            // Retrieve the update info for the selected projects.
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            SiteInfo siteInfo = bizUpdater.getComponentUpdateInfo(updateForm.getVpath());

            // Place updatable pages in the request scope.
            request.setAttribute(BEAN_IS_TEMPLATES, siteInfo.isTemplateBranch());
            // Publishes the pages affected by component updates for the by-page selection.
            request.setAttribute(BEAN_PAGES, siteInfo.getPagesForComponentUpdate());

            // Place other bean info in the request scope.
            request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            // Same error handling as the by-component view; the form method is still reset below.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SELECT));
            request.setAttribute(BEAN_SITE_NAME, "");
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        // Make sure that future submissions are directed toward
        // the correct method.
        updateForm.setMethod(METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_PAGE);

        return mapping.findForward(TARGET_COMPONENTS_VIEW_BY_PAGE_FORM);
    }

    /**
     * Entry point for a global update that overwrites; it shares the work with
     * componentsGlobalUpdate through the boolean flag.
     */
    public ActionForward componentsGlobalOverwrite(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsGlobalUpdate(mapping, form, request, response, true);
    }

    /** Start a global update without overwriting. */
    public ActionForward componentsGlobalUpdate(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        // Passes overwrite=false, which also selects the non-overwrite error key on failure.
        return componentsGlobalUpdate(mapping, form, request, response, false);
    }

    /** Start a global update for the selected scope and forward to
      * the progress monitor. */
    protected ActionForward componentsGlobalUpdate(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        boolean overwrite)
        throws IOException, ServletException
    {
        GetLatestForm updateForm = (GetLatestForm) form;
        // Validation messages are collected but do not stop the lookup and update below. Any
        // message at the end sends the user back to the main form instead of the monitor.
        ActionMessages messages = updateForm.doValidate(mapping, request);

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            // Retrieve the update info for the selected projects.
            SiteInfo updateInfo = null;
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();

            // Scope: -1 components and templates, 0 components, 1 templates.
            switch (updateForm.getScope())
            {
                case GetLatestForm.SCOPE_BOTH:
                    // Each scope asks for update info restricted to components, templates or both.
                    updateInfo = bizUpdater.getComponentAndTemplateUpdateInfo(updateForm.getVpath());
                    break;
                case GetLatestForm.SCOPE_COMPONENTS:
                    updateInfo = bizUpdater.getComponentUpdateInfo(updateForm.getVpath());
                    break;
                case GetLatestForm.SCOPE_TEMPLATES:
                    updateInfo = bizUpdater.getTemplateUpdateInfo(updateForm.getVpath());
                    break;
                default:
                    // An unknown scope leaves updateInfo null, so no update starts. For example,
                    // scope 5 adds the update error and ends in componentsForm.
                    String message = overwrite ?
                        MESSAGE_RESOURCE_ERROR_OVERWRITE : MESSAGE_RESOURCE_ERROR_UPDATE;
                    messages.add("updateError", new ActionMessage(message));
                    break;
            }
            // A null updateInfo means the scope was unknown; the default branch has already
            // recorded an error.
            if (updateInfo != null)
            {
                // Nothing needs an update: return to the main form.
                if (!updateInfo.isNeedingUpdate())
                {
                    // Returns straight to the main form forward without running componentsForm, so
                    // only these two attributes are set and no pages list is published.
                    request.setAttribute(BEAN_IS_TEMPLATES, updateInfo.isTemplateBranch());
                    request.setAttribute(BEAN_SITE_NAME, updateInfo.getName());
                    return mapping.findForward(TARGET_COMPONENTS_FORM);
                }
                else
                {
                    request.setAttribute(BEAN_SITE_NAME, updateInfo.getName());
                    // Only the first vpath is passed, so the form must hold at least one path or
                    // this throws ArrayIndexOutOfBoundsException. The full SiteInfo and the
                    // overwrite flag drive the update.
                    bizUpdater.updatePages(updateForm.getVpath()[0], updateInfo, overwrite, false);
                }
            }
        }
        catch (BusinessException e)
        {
            // A failed start records the error key that matches the overwrite flag.
            setStackTrace(request, e);
            String message = overwrite ?
                MESSAGE_RESOURCE_ERROR_OVERWRITE : MESSAGE_RESOURCE_ERROR_UPDATE;
            messages.add("updateError", new ActionMessage(message));
        }

        // The monitor is reached only when validation, the scope switch and updatePages all added
        // nothing.
        if (messages.isEmpty())
        {
            // Forward to monitor the progress of the update task.
            return mapping.findForward(TARGET_UPDATING);
        }
        else
        {
            // If there were failures, go back to the main get latest page.
            return componentsForm(mapping, form, request, response, messages);
        }
    }

    /** Start a selective component update and forward to the
      * progress monitor. */
    protected ActionForward componentsSelectiveUpdate(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        boolean isViewByPage)
        throws IOException, ServletException
    {
        // The selective update path runs componentsSelectiveUpdateByComponent or
        // componentsSelectiveUpdateByPage; the flag only picks which form is redisplayed on error.
        GetLatestForm updateForm = (GetLatestForm) form;
        ActionMessages messages = updateForm.doValidate(mapping, request);
        // The overwrite choice comes from the submitted form, not from a parameter as in the
        // global update.
        boolean isOverwrite = updateForm.getOverwrite();

        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        // The updater is fetched outside the try because the catch block needs it to cancel the
        // update.
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();

        try
        {
            // Perform the requested updates for the selected IDs.
            bizUpdater.updatePages(updateForm.getVpath()[0], updateForm.getUpdateIDs(), null, isOverwrite, true);
        }
        catch (BusinessException e)
        {
            // Cancel the update when it could not be started.
            bizUpdater.cancelUpdate();
            // The cancel runs before the error is recorded, so the failed start leaves no task in
            // progress through this updater.
            setStackTrace(request, e);
            String message = isOverwrite ?
                MESSAGE_RESOURCE_ERROR_OVERWRITE : MESSAGE_RESOURCE_ERROR_UPDATE;
            messages.add("updateError", new ActionMessage(message));
        }

        // On any message, the user returns to the selective view they submitted from. That view
        // re-reads the component info and resets the form method.
        if (!messages.isEmpty())
        {
            // If there were failures, go back to the selective update page.
            if (isViewByPage)
            {
                return componentsFormViewByPage(mapping, form, request, response, messages);
            }
            return componentsFormViewByComponent(mapping, form, request, response, messages);
        }

        // Forward to monitor the progress of the update task.
        return mapping.findForward(TARGET_UPDATING);
    }

    /**
     * Selective update submitted from the by-component view; on error it redisplays that view.
     */
    public ActionForward componentsSelectiveUpdateByComponent(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsSelectiveUpdate(mapping, form, request, response, false);
    }

    /**
     * Selective update submitted from the by-page view; on error it redisplays that view.
     */
    public ActionForward componentsSelectiveUpdateByPage(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return componentsSelectiveUpdate(mapping, form, request, response, true);
    }
}
