package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;

import java.util.Map;

/**
 * Context of a workflow task execution.
 */
public interface TaskContext {
    
    /**
     * Returns the cs-sdk client object.
     * @return the cs-sdk client object.
     */
    CSClient getClient();

    /**
     * Returns the task object.
     * @return the task object.
     */
    CSTask getTask();
    
    /**
     * Returns the workflow object.
     * @return the workflow object.
     */
    CSWorkflow getWorkflow();

    /**
     * Returns the request parameters by name.
     * @return the request parameters by name.
     */
    Map<String,String[]> getRequestParameters();
    
    /**
     * Returns the task callback.
     * @return the task callback.
     */
    Callback getCallback();
    
    /**
     * Stores the callback for the caller to apply. Tasks such as PublishDateEATask set it here
     * instead of transitioning themselves.
     */
    void setCallback(Callback callback);

    TaskForm getForm();

}
