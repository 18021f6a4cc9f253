package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflowEvent;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.error.LiveSiteError;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * ResolveErrorTask attempts to reclaim a job from the error worker and 
 * takes it onto the last task that went active before this one.
 */
public class ResolveErrorTask extends AbstractHeadlessWebTask {
   
    /**
     * Name of the element listing the job errors in the response XML.
     */
    protected static final String ELEMENT_ERRORS = "Errors";
    
   
     /**
     * Lists the errors stored on the workflow job.
     * @param context the task context.
     * @throws CSException if an error occurs while communicating with the TeamSite server.
     */
    protected void handleExecutionInternal(HeadlessUrlTaskContext context) throws CSException {
        getJobErrors(context);
    }
    
    /**
     * Adds the errors from the current workflow instance (job) to the 
     * response document and sets a retry callback for the last active task.
     * @param context the task context.
     */
    public void getJobErrors(HeadlessUrlTaskContext context) {
        // The response document is set on the context before it is filled, so it is returned even
        // if the event lookup below fails.
        Document doc = createBaseResponseDocument(context, true);
        context.setResponseDocument(doc);
        Element errorsElement = doc.getRootElement().addElement(ELEMENT_ERRORS);
        List<LiveSiteError> errors = WorkflowUtils.getErrors(context.getWorkflow());
        if (errors != null) {
            for (LiveSiteError error : errors) {
                errorsElement.add(error.toElement());
                if (error instanceof WorkflowError) {
                    WorkflowError wfError = (WorkflowError) error;
                    try {
                        // The element just added is the last content node, and its Task child is
                        // swapped for the full task XML.
                        Element errorElement = (Element) errorsElement.content().get(errorsElement.content().size() - 1);
                        Element taskElement = (Element) errorElement.selectSingleNode("Task");
                        CSTask task = context.getClient().getTask((int) wfError.getTaskId());
                        errorElement.add(CSXmlUtils.toElement(task));
                        // The new task element is added before the old one is removed, so a lookup
                        // failure leaves the original Task element in place.
                        errorElement.remove(taskElement);
                    } catch (CSException e) {
                        if (mLogger.isErrorEnabled()) {
                            mLogger.error("getJobErrors: unable to retrieve task by id: " + wfError.getTaskId() + ", task xml will not be included in response document.");
                        }
                    }
                }
            }
        }
        // Events are scanned newest first, and the first TaskGoActive for another task wins.
        try {
            CSWorkflowEvent[] events = context.getWorkflow().getEvents();
            //find latest event (iterate in reverse).
            for (int i = events.length - 1; i >= 0; i--) {
                CSWorkflowEvent event = events[i];
                //find last good task (event type: TaskGoActive)
                if ("TaskGoActive".equals(event.getName())) {
                    if (mLogger.isDebugEnabled()) {
                        mLogger.debug("Found task: " + event.getTaskName());
                    }
                    // This task's own activation is skipped; otherwise the job would be sent back
                    // to this task.
                    if (! event.getTaskName().equals(context.getTask().getName())) {
                        //transition back to the last good task before the error-worker picked it up.
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Will attempt to retry: " + event.getTaskName());
                        }
                        // The callback is named "Retry " plus the found task name.
                        context.setCallback(getRetryCallback(event.getTaskName(), 
                                "Transitioned from " + context.getTask().getName(), null));
                        //only need to do one transition (back to the last good task)
                        // set the task's callback and return.
                        return;
                    } else {
                        if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Skipping my own task.");
                        }
                    }
                }
            }
        } catch (CSException e) {
            if (mLogger.isErrorEnabled()) {
                mLogger.error("Error communicating with TeamSite workflow", e);
            }
        }
    }
    
    /**
     * Returns a Callback named "Retry " followed by the given task name, 
     * with the given comment and the given exception for failure.
     * @param taskName the name of the task to retry.
     * @param comment the callback comment, or null to build a default one.
     * @param throwable an Exception or Throwable representing the failure.
     * @return a retry Callback for the given task name, comment and failure.
     */
    public Callback getRetryCallback(String taskName, String comment, Throwable throwable) {
        Callback callback = null;
        // A supplied comment is used unchanged; the throwable message is appended only to the
        // default comment. Example: "Retry task: Review, error: timeout".
        if (comment == null) {
            comment = "Retry task: " + taskName;
            if (throwable != null) {
                comment += ", error: " + throwable.getMessage();
            }
        }
        callback = new Callback("Retry " + taskName, comment);
        callback.setThrowable(throwable);
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Created retry callback: " + callback);
        }
        return callback;
    }

}
