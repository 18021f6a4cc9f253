package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSTransitionableTask;
import com.melvaza.livesite.common.web.ContextRedirectForwardAction;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.form.WebTaskForm;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements common functionality to coordinate execution of a task.
 * <p>
 * Processing is serially implemented into three phases :
 * <ol>
 *  <li><i>Pre-execution</i><p>The default implementation of the pre-execution
 *  phase simply populates the {@link TaskForm} implementation into the
 *  current request. This will allow the JSP associated with the task view to
 *  populate and access the properties of the form.</li>
 *  <li><i>Execution</i><p> The default implementation of this phase is left
 *  abstract to force task implementations to provide their own logic.</li>
 *  <li><i>Post execution</i><p>The default post-execution phase takes the
 *  {@link Callback} instance provided and handles it. This transitions the
 *  workflow job and returns the task to which the workflow has transitioned.
 *  This method builds a URL to that task that contains a {@code done_page}
 *  parameter and, if the form supplies any, {@code vpath} parameters, and
 *  sets it into the context as a {@link ForwardAction}.
 * </ol>
 */
public abstract class AbstractWebTask implements CSWebTask
{
    /**
     * getClass() names the logger after the concrete subclass, not AbstractWebTask.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    //<editor-fold defaultstate="collapsed" desc="Method: execute">
    /**
     * Calls the phase methods in order, logging them at debug level.
     * 
     * @param context the task context in play
     * @param request incoming request
     * @param response outgoing response
     */
    @Override
    public void execute(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        // The phase order matters: post-execution acts on the callback set during execution.
        try
        {
            // handle pre execution
            handlePreExecution(context, request, response);

            // handle execution
            handleExecution(context, request, response);
            
            // handle post execution
            handlePostExecution(context, request, response);

            // task has been executed. log the resulting forward.
            ForwardAction fwd = context.getForward();
            
            if(mLogger.isDebugEnabled())
            {
                mLogger.debug("execute: task execution complete. forward: "
                    + (fwd == null ? "null" : fwd.toString()));
            }
            
        }
        catch(Exception e)
        {
            // Exceptions from any phase are logged and swallowed here, and the context keeps
            // whatever forward it had when the failure occurred. Subclasses that must report
            // errors call the phases themselves.
            mLogger.error("Error during task execution: " + e.getMessage(), e);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Phase: handlePreExecution">
    /**
     * Performs pre-execution for this task.
     * <p>
     * Default implementation simply populates the {@link TaskForm} instance
     * into the current request under an attribute whose name is
     * the fully-qualified class name of {@link TaskForm}.
     *
     * @param context
     * @param request
     * @param response
     */
    protected void handlePreExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        request.setAttribute(TaskForm.class.getName(), context.getForm());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Phase: handleExecution">
    /**
     * Performs whatever execution is needed for this task. This may be done
     * in any way, such as invoking workflow callbacks, doing content
     * manipulation, etc.
     *
     * @param context
     * @param request
     * @param response
     */
    protected abstract void handleExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response);
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Phase: handlePostExecution">
    /**
     * Performs post-execution.
     * <p>
     * Default implementation handles the callback set in the context, if any.
     * If the workflow transitions to a next task, a redirect to that task is
     * set into the context.
     * <p>
     * The following request parameters are added to the
     * request sent to the next workflow task.
     * <table>
     * <tr><th>Parameter</th><th>Description</th></tr>
     * <tr><td>done_page</td><td>The done page held by the task form.</td></tr>
     * <tr><td>vpath</td><td>The vpaths held by the task form, if any.</td></tr>
     * </table>
     *
     * @param context
     * @param request
     * @param response
     */
    protected void handlePostExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
    {
        // The form must be a WebTaskForm. This cast runs before the callback check, so even a
        // request without a callback fails on any other form type.
        WebTaskForm form = (WebTaskForm) context.getForm();
        CSTask task = context.getTask();

        Callback callback = context.getCallback();
        
        // Without a callback there is no transition, and any forward set during execution is left
        // untouched.
        if(callback == null)
            return;

        try
        {
            if(mLogger.isDebugEnabled())
            {
                mLogger.debug("handlePostExecution: processing callback: "
                    + callback.toString() + " for task id: " + task.getId()
                    + ", name: " + task.getName());
            }

            // The task must be a CSTransitionableTask, or this cast fails.
            CSTask nextTask = WorkflowUtils.handleCallback((CSTransitionableTask) task, callback);

            if(mLogger.isDebugEnabled())
            {
                mLogger.debug("handlePostExecution: successfully executed callback: "
                    + callback.toString());
            }

            ForwardAction forward = null;

            // When there is no next task, any forward already in the context stays as it is.
            if(nextTask != null)
            {
                // build a destination and set it into the task context
                Map<String, Object> params = new HashMap<String, Object>();
                // done_page is added even when the form's done page is null.
                params.put("done_page", form.getDonePage());

                // pass the vpaths on if any were supplied
                String[] vpaths = form.getVpath();
                // An empty array is treated the same as none.
                if (vpaths != null && vpaths.length > 0)
                {
                    params.put("vpath", vpaths);
                }

                // generate the url to the new task and set it into a forward.
                forward = new ContextRedirectForwardAction(WorkflowUtils.getTransitionTaskUrl(nextTask, params));

                // set into context
                context.setForward(forward);
            }
        }
        catch(CSException cse)
        {
            // The checked CSException is rethrown unchecked because the phase methods declare
            // none.
            throw new RuntimeException("Error while communicating with TeamSite: "
                + cse.getMessage(), cse);
        }
    }
    //</editor-fold>
}
