package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSTransitionableTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.impl.BaseTaskContext;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This base implementation of the CSURLExternalTask encapsulates the task error handling
 * and Callback handling
 *
 */
public abstract class AbstractUrlExternalTask implements CSURLExternalTask {
    
    /**
     * Our task execution entry point
     */
    @Override
    public void execute(CSClient client, CSExternalTask externalTask, Hashtable params) throws CSException {
        BaseTaskContext context = new BaseTaskContext(client, externalTask, null);
        // set the request parameters
        context.setRequestParameters(params);

        // The order is pre, execution, then post. A RuntimeException from any step skips the later
        // ones. A CSException is not caught here and propagates to the caller.
        try {
            handlePreExecution(context);
            handleExecution(context);
            handlePostExecution(context);
        }
        catch (RuntimeException e) {
            if (mLogger.isErrorEnabled())
                mLogger.error("execute: error during task execution: " + externalTask.getName() + ", message: " + e.getMessage(), e);
            // format the error, add it to the workflow, and go down the failure path:
            WorkflowError error = new WorkflowError(externalTask.getWorkflow().getId(), 
            		externalTask.getId(), "Error during task execution: " + externalTask.getName() + ", message: " + e.getMessage(), e);
            // The error is recorded on the workflow before the failure callback runs, so it is
            // stored even if that callback then fails.
            WorkflowUtils.addError(error, externalTask.getWorkflow());
            Callback c = WorkflowUtils.getFailureCallback(externalTask, 
            		"Error during task execution: " + externalTask.getName() + ", message: " + e.getMessage(), e);
            // A failing failure callback is only logged, so execute still returns normally.
            try {
                WorkflowUtils.handleCallback(externalTask, c);
            }
            catch (RuntimeException re) {
                if (mLogger.isErrorEnabled())
                    mLogger.error("execute: error while executing failure callback: " + c.toString() + ", maybe no failure transition is present in the workflow model?", re);
            }
        }
    }
    
    /**
     * No-op by default; subclasses may override to run work before the execution
     * @param context
     * @throws CSException
     */
    protected void handlePreExecution(TaskContext context) throws CSException {
    }

    /**
     * Handle the task execution
     * @param taskContext
     * @throws CSException
     */
    protected abstract void handleExecution(TaskContext taskContext) throws CSException;

    /**
     * If the task had added a Callback object to the context then that is processed here
     * @param context
     * @throws CSException
     */
    protected void handlePostExecution(TaskContext context) throws CSException {
        CSTask task = context.getTask();
        Callback callback = context.getCallback();

        // Without a callback the task is not transitioned here.
        if (callback != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("handlePostExecution: processing callback: " + callback.toString() + " for task id: " + task.getId() + ", name: " + task.getName());
            }
            
            // The task must be a CSTransitionableTask. Otherwise the cast throws
            // ClassCastException, which execute catches as a RuntimeException.
            WorkflowUtils.handleCallback((CSTransitionableTask)task, callback);
            
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("handlePostExecution: successfully executed callback: " + callback.toString());
            }
        }
    }

    /**
     * Our commons logging object
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
}
