/*
 * Reports on the current update task returned by BusinessComponentUpdater and lets its owner
 * watch, hide or cancel it. checkProgress decides between starting over, showing progress or
 * showing a blocked page, based on whether a task exists, whether it has finished and who owns it.
 * The session's last-update state lets a finished task be shown once before the next check resets
 * it; progressHidden also marks a finished task as viewed. Each method re-reads the task on every
 * request, so each view reflects the task state at that moment. Labels are resolved from either
 * the template or the page message keys, depending on task.isTemplates().
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.update.UpdateTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.web.LivesiteAction;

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
 * Check progress of current component update.
 * This action redirects to all forms that allow the user
 * to check the progress of the current component update
 * running inside LiveSite.
 *
 */
public class GetLatestResultsAction extends LivesiteAction
{
    /** Target keys. */
    private static final String TARGET_BEGIN =
                                                "begin";
    /**
     * Forward names resolved through mapping.findForward; each must exist in the action mapping.
     */
    private static final String TARGET_IN_PROGRESS=
                                                "inProgress";
    private static final String TARGET_HIDDEN=
                                                "hidden";
    private static final String TARGET_RESULTS_LIST =
                                                "resultsList";
    /**
     * Used when the current user does not own the running task; the task is published so the page
     * can show it.
     */
    private static final String TARGET_BLOCKED =
                                                "blocked";

    /** List names. */
    private static final String BEAN_UPDATED_PAGES = "updatedPages";
    private static final String BEAN_PENDING_PAGES = "pendingPages";
    private static final String BEAN_ERROR_PAGES = "errorPages";
    /**
     * The three size attributes are stored as Integer objects beside their lists.
     */
    private static final String BEAN_ERROR_PAGES_SIZE = "errorPagesSize";
    private static final String BEAN_UPDATED_PAGES_SIZE = "updatedPagesSize";
    private static final String BEAN_PENDING_PAGES_SIZE = "pendingPagesSize";
    /**
     * Holds the current UpdateTask for the forwarded page. resultFileList sets it even when the
     * task is null.
     */
    private static final String BEAN_TASK = "task";

    /** ResourceBundle keys for custom messages. */
    private static final String MESSAGE_RESOURCE_ERROR_PROGRESS =
                                                "Component.Error.UpdateResultsUnavailable";
    /**
     * Each page key has a template counterpart, and one of each pair is chosen by
     * task.isTemplates().
     */
    private static final String MESSAGE_RESOURCE_UPDATING_PAGES =
                                                "Component.View.InProgress.UpdatingPages";
    private static final String MESSAGE_RESOURCE_TOTAL_PAGES =
                                                "Component.View.InProgress.Field.TotalPages";
    private static final String MESSAGE_RESOURCE_COMPLETED_PAGES =
                                                "Component.View.InProgress.Field.CompletedPages";
    private static final String MESSAGE_RESOURCE_ERROR_PAGES =
                                                "Component.View.InProgress.Field.ErrorPages";
    private static final String MESSAGE_RESOURCE_CURRENT_PAGE =
                                                "Component.View.InProgress.Field.CurrentPage";
    private static final String MESSAGE_RESOURCE_FULL_PAGE_LIST =
                                                "Component.View.InProgress.FullPageList";
    private static final String MESSAGE_RESOURCE_UPDATED_PAGES =
                                                "Component.View.Results.UpdatedPages";
    private static final String MESSAGE_RESOURCE_UPDATING_TEMPLATES =
                                                "Component.View.InProgress.UpdatingTemplates";
    private static final String MESSAGE_RESOURCE_TOTAL_TEMPLATES =
                                                "Component.View.InProgress.Field.TotalTemplates";
    private static final String MESSAGE_RESOURCE_COMPLETED_TEMPLATES =
                                                "Component.View.InProgress.Field.CompletedTemplates";
    private static final String MESSAGE_RESOURCE_ERROR_TEMPLATES =
                                                "Component.View.InProgress.Field.ErrorTemplates";
    private static final String MESSAGE_RESOURCE_CURRENT_TEMPLATE =
                                                "Component.View.InProgress.Field.CurrentTemplate";
    private static final String MESSAGE_RESOURCE_FULL_TEMPLATE_LIST =
                                                "Component.View.InProgress.FullTemplateList";
    private static final String MESSAGE_RESOURCE_UPDATED_TEMPLATES =
                                                "Component.View.Results.UpdatedTemplates";

    /** Request attribute names for custom messages passed to the page. */
    private static final String BEAN_MESSAGE_UPDATING = "messageUpdating";
    /**
     * Attribute names for resolved label text, so one page layout serves both page and template
     * tasks.
     */
    private static final String BEAN_MESSAGE_TOTAL = "messageTotal";
    private static final String BEAN_MESSAGE_COMPLETED = "messageCompleted";
    private static final String BEAN_MESSAGE_ERROR = "messageError";
    private static final String BEAN_MESSAGE_CURRENT = "messageCurrent";
    private static final String BEAN_MESSAGE_FULL_LIST = "messageFullList";
    private static final String BEAN_MESSAGE_UPDATED = "messageUpdated";

    /** Misc other keys. */
    private static final String BEAN_SITE_NAME = "siteName";


    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward checkProgress(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return checkProgress(mapping, form, request, response, new ActionMessages());
    }

    /** Check the current component update progress. */
    protected ActionForward checkProgress(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
        // The updater holds at most the one current task returned here; with none, the user starts
        // over.
        UpdateTask task = bizUpdater.getCurrentUpdateTask();

        if (task != null)
        {
            // An unfinished task falls through to the ownership check below.
            if (task.isFinished())
            {
                // Once a finished update has been viewed, reset the
                // session flags and start over; otherwise show it once.
                if (lsContext.getSession().isLastUpdateViewed())
                {
                    // Second check after a finished task was viewed: the session's last update and
                    // its viewed flag are cleared, then the user starts over. So a finished task
                    // gives progress on the first check and the begin page on the next.
                    lsContext.getSession().setLastUpdate(null);
                    lsContext.getSession().setLastUpdateViewed(false);
                    return mapping.findForward(TARGET_BEGIN);
                }
                else
                {
                    // The first check of a finished task marks it viewed and shows progress,
                    // without checking who owns it.
                    lsContext.getSession().setLastUpdateViewed(true);
                    return displayProgress(mapping, form, request, response, messages);
                }
            }
        }
        else
        {
            return mapping.findForward(TARGET_BEGIN);
        }

        // Only a running task reaches this point. A null user name, or one that differs from the
        // task's user, gives the blocked page.
        String username = lsContext.getCSClient().getCurrentUser().getName();
        if (username != null && username.equals(task.getUserName()))
        {
            return displayProgress(mapping, form, request, response, messages);
        }
        else
        {
            // The blocked page receives the task but no label messages.
            request.setAttribute(BEAN_TASK, task);
            return mapping.findForward(TARGET_BLOCKED);
        }
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward displayProgress(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return displayProgress(mapping, form, request, response, new ActionMessages());
    }

    /** Display the current component update progress. */
    protected ActionForward displayProgress(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
        // The task is re-read here, not passed in from checkProgress.
        UpdateTask task = bizUpdater.getCurrentUpdateTask();

        if (task == null)
        {
            // With no task, the in-progress page still renders, showing only this error.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_PROGRESS));
        }
        else
        {
            // Publishes the task, then chooses the label set by task type.
            request.setAttribute(BEAN_TASK, task);
            if (task.isTemplates())
            {
                // This task is for templates.
                request.setAttribute(BEAN_MESSAGE_UPDATING, getMessage(request, MESSAGE_RESOURCE_UPDATING_TEMPLATES));
                // Five labels are set in each branch, under the same attribute names.
                request.setAttribute(BEAN_MESSAGE_TOTAL, getMessage(request, MESSAGE_RESOURCE_TOTAL_TEMPLATES));
                request.setAttribute(BEAN_MESSAGE_COMPLETED, getMessage(request, MESSAGE_RESOURCE_COMPLETED_TEMPLATES));
                request.setAttribute(BEAN_MESSAGE_ERROR, getMessage(request, MESSAGE_RESOURCE_ERROR_TEMPLATES));
                request.setAttribute(BEAN_MESSAGE_CURRENT, getMessage(request, MESSAGE_RESOURCE_CURRENT_TEMPLATE));
            }
            else
            {
                // This task is for pages.
                request.setAttribute(BEAN_MESSAGE_UPDATING, getMessage(request, MESSAGE_RESOURCE_UPDATING_PAGES));
                request.setAttribute(BEAN_MESSAGE_TOTAL, getMessage(request, MESSAGE_RESOURCE_TOTAL_PAGES));
                request.setAttribute(BEAN_MESSAGE_COMPLETED, getMessage(request, MESSAGE_RESOURCE_COMPLETED_PAGES));
                request.setAttribute(BEAN_MESSAGE_ERROR, getMessage(request, MESSAGE_RESOURCE_ERROR_PAGES));
                request.setAttribute(BEAN_MESSAGE_CURRENT, getMessage(request, MESSAGE_RESOURCE_CURRENT_PAGE));
            }
        }

        // The messages are saved only if this method or its caller added any.
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        // Every outcome of this method forwards to the in-progress page.
        return mapping.findForward(TARGET_IN_PROGRESS);
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward progressHidden(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return progressHidden(mapping, form, request, response, new ActionMessages());
    }

    /** Hide the current progress screen and check for subsequent completion. */
    protected ActionForward progressHidden(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
        // The task is re-read on each call so completion can be noticed after the progress screen
        // is hidden.
        UpdateTask task = bizUpdater.getCurrentUpdateTask();

        if (task == null)
        {
            // A missing task still forwards to the hidden view, with an error.
            messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_ERROR_PROGRESS));
        }
        else
        {
            // Only the full-list label is published here, chosen by task type.
            request.setAttribute(BEAN_TASK, task);
            if (task.isTemplates())
            {
                // This task is for templates.
                request.setAttribute(BEAN_MESSAGE_FULL_LIST, getMessage(request, MESSAGE_RESOURCE_FULL_TEMPLATE_LIST));
            }
            else
            {
                // This task is for pages.
                request.setAttribute(BEAN_MESSAGE_FULL_LIST, getMessage(request, MESSAGE_RESOURCE_FULL_PAGE_LIST));
            }

            if (task.isFinished())
            {
                // Marking a finished task viewed makes the next checkProgress clear the session
                // and go to the begin page rather than show the task again.
                lsContext.getSession().setLastUpdateViewed(true);
            }
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        // Every outcome of this method forwards to the hidden view.
        return mapping.findForward(TARGET_HIDDEN);
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward resultFileList(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return resultFileList(mapping, form, request, response, new ActionMessages());
    }

    /** Build the details results display. */
    protected ActionForward resultFileList(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
        UpdateTask task = bizUpdater.getCurrentUpdateTask();

        // Set before the null check, so the results page always receives the attribute, possibly
        // null.
        request.setAttribute(BEAN_TASK, task);
        if (task != null)
        {
            try
            {
                // Place pending, updated and error pages in the request scope.
                request.setAttribute(BEAN_SITE_NAME, task.getSiteName());
                // Pending, updated and error lists are each read through the updater for this
                // task, and each is paired with its size.
                List pendingPages = bizUpdater.getPendingPages(task);
                request.setAttribute(BEAN_PENDING_PAGES, pendingPages);
                // If a later list read fails, the attributes already set stay in the request
                // alongside the error.
                request.setAttribute(BEAN_PENDING_PAGES_SIZE, new Integer(pendingPages.size()));
                List updatedPages = bizUpdater.getUpdatedPages(task);
                request.setAttribute(BEAN_UPDATED_PAGES, updatedPages);
                request.setAttribute(BEAN_UPDATED_PAGES_SIZE, new Integer(updatedPages.size()));
                List errorPages = bizUpdater.getErrorPages(task);
                request.setAttribute(BEAN_ERROR_PAGES, errorPages);
                request.setAttribute(BEAN_ERROR_PAGES_SIZE, new Integer(errorPages.size()));

                if (task.isTemplates())
                {
                    // This task is for templates.
                    request.setAttribute(BEAN_MESSAGE_UPDATED, getMessage(request, MESSAGE_RESOURCE_UPDATED_TEMPLATES));
                }
                else
                {
                    // This task is for pages.
                    request.setAttribute(BEAN_MESSAGE_UPDATED, getMessage(request, MESSAGE_RESOURCE_UPDATED_PAGES));
                }
            }
            catch (BusinessException e)
            {
                // Uses the "listError" property, unlike the other views, which report under
                // "selectError".
                setStackTrace(request, e);
                messages.add("listError", new ActionMessage(MESSAGE_RESOURCE_ERROR_PROGRESS));
            }
        }
        else
        {
            // With no task, the results page shows only this error.
            messages.add("listError", new ActionMessage(MESSAGE_RESOURCE_ERROR_PROGRESS));
        }

        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        return mapping.findForward(TARGET_RESULTS_LIST);
    }

    /**
     * Public entry point that starts with an empty message list.
     */
    public ActionForward cancelUpdate(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        return cancelUpdate(mapping, form, request, response, new ActionMessages());
    }

    /** Cancel the existing component update. */
    protected ActionForward cancelUpdate(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages)
        throws IOException, ServletException
    {
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
        UpdateTask task = bizUpdater.getCurrentUpdateTask();

        // Cancel the update task, if there is one.
        if (task != null)
        {
            // Only the user who owns the running update may cancel it.
            String username = lsContext.getCSClient().getCurrentUser().getName();
            // Only a non-null user name equal to the task's user may cancel; anyone else gets the
            // blocked page and the task keeps running.
            if (username == null || !username.equals(task.getUserName()))
            {
                request.setAttribute(BEAN_TASK, task);
                return mapping.findForward(TARGET_BLOCKED);
            }
            // With no task, this step is skipped and the hidden view is shown directly.
            bizUpdater.cancelUpdate();
        }

        // progressHidden re-reads the task after the cancel; if none remains, it adds the
        // results-unavailable message.
        return progressHidden(mapping, form, request, response, messages);
    }
}
