/*
 * Carries what one task run needs: the client, the task, its form, the request parameters and a
 * callback, each behind a getter and setter. The constructor sets only the client, task and form.
 * Request parameters and callback stay null until their setters run. The workflow is not stored
 * but fetched from the current task on each call.
 */
package com.melvaza.livesite.workflow.task.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.TaskContext;
import com.melvaza.livesite.workflow.task.form.TaskForm;

import java.util.Collections;
import java.util.Map;

public class BaseTaskContext implements TaskContext {

    private CSClient mClient;
    private CSTask mTask;
    private Map<String,String[]> mRequestParameters;
    private Callback mCallback;
    private TaskForm mForm;

    public BaseTaskContext(CSClient client, CSTask task, TaskForm form) {
        mTask = task;
        mClient = client;
        mForm = form;
    }

    public CSClient getClient() {
        return(mClient);
    }

    public void setClient(CSClient client) {
        mClient = client;
    }

    public CSTask getTask() {
        return(mTask);
    }

    public void setTask(CSTask task) {
        mTask = task;
    }

    public Map<String,String[]> getRequestParameters() {
        return(mRequestParameters);
    }

    public void setRequestParameters(Map<String,String[]> requestParameters) {
        // Stores a read-only view, so the parameters cannot be changed through this context; a
        // null map throws NullPointerException here.
        mRequestParameters = Collections.unmodifiableMap(requestParameters);
    }

    public Callback getCallback() {
        return(mCallback);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public CSWorkflow getWorkflow() {
        CSWorkflow job = null;

        try {

            job = mTask.getWorkflow();

        } catch (CSException e) {
            // CSException is checked, so it is rethrown unchecked with its cause kept, and
            // getWorkflow declares nothing.
            throw new RuntimeException("Error while retrieving CSWorkflow reference: " + e.getMessage(), e);
        }

        return(job);
    }

    public TaskForm getForm() {
        return(mForm);
    }

    public void setForm(TaskForm form) {
        mForm = form;
    }

}
