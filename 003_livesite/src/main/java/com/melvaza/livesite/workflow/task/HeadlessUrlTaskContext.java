/*
 * Wraps another TaskContext and forwards client, task, workflow, request parameters, form and
 * callback calls to it. It adds an error flag and a response document that only the wrapper holds.
 * Because setCallback forwards, a callback set through the wrapper is visible on the inner
 * context; the error flag and document are not.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;

import java.util.Map;

import org.dom4j.Document;

public class HeadlessUrlTaskContext implements TaskContext {

	private TaskContext innerTaskContext;

	/**
	 * False until setError is called; it is never passed to the inner context.
	 */
	private boolean isError;
	
	/**
	 * Null until setResponseDocument is called.
	 */
	private Document responseDocument;

	public HeadlessUrlTaskContext(TaskContext innerTaskContext) {
		this.innerTaskContext = innerTaskContext;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}

	public Document getResponseDocument() {
		return responseDocument;
	}

	public void setResponseDocument(Document responseDocument) {
		this.responseDocument = responseDocument;
	}

	@Override
	public CSClient getClient() {
		return innerTaskContext.getClient();
	}

	@Override
	public CSTask getTask() {
		return innerTaskContext.getTask();
	}

	@Override
	public CSWorkflow getWorkflow() {
		return innerTaskContext.getWorkflow();
	}

	@Override
	public Map<String, String[]> getRequestParameters() {
		return innerTaskContext.getRequestParameters();
	}

	@Override
	public Callback getCallback() {
		return innerTaskContext.getCallback();
	}

	@Override
	public void setCallback(Callback callback) {
		innerTaskContext.setCallback(callback);
	}

	@Override
	public TaskForm getForm() {
		return innerTaskContext.getForm();
	}
}
