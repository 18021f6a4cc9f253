/*
 * Declares one entry point for a web task, taking the task context and the servlet request and
 * response.
 */
package com.melvaza.livesite.workflow.web.task;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CSWebTask {

	/**
	 * Returns nothing, so an implementation delivers any result through the context or the
	 * response.
	 */
	public abstract void execute(WebTaskContext paramWebTaskContext,
			HttpServletRequest paramHttpServletRequest,
			HttpServletResponse paramHttpServletResponse);
}
