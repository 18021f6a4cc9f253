/*
 * Extends the web task context with a settable JSON response string.
 */
package com.melvaza.livesite.workflow.web.task;

public interface JsonWebTaskContext extends WebTaskContext {
	String getJsonResponse();
	void setJsonResponse(String response);
}
