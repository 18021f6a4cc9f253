/*
 * Handles the default action by copying a job's heading and message task variables into request
 * attributes, then handing on to the parent's default handling. The heading is optional and the
 * message is required, and any lookup failure surfaces as an unchecked exception.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Copies the heading and message task variables into request attributes.
 */
public class MessageWebTask extends AbstractAjaxWebTask {
	
	/**
	 * Names of the task variables read by unspecified; the PARAM_ names below are the request
	 * attributes their values are copied to.
	 */
	public static final String VAR_HEADING = "Heading";
	public static final String VAR_MESSAGE = "Message";
	
    public static final String PARAM_HEADING = "MessageWebTask.Heading";
    public static final String PARAM_MESSAGE = "MessageWebTask.Message";
    
    @Override
	public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
		try {
			String heading = context.getTask().getVariable(VAR_HEADING);
			String message = context.getTask().getVariable(VAR_MESSAGE);
			
			// A null or empty heading is skipped silently, and the heading attribute is left
			// unset.
			if (StringUtils.isNotEmpty(heading)) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("unspecified: setting request attribute: " + PARAM_HEADING + ", value: " + heading + ", source task variable: " + VAR_HEADING + ".");
				}
				request.setAttribute(PARAM_HEADING, heading);
			}
			
			if (StringUtils.isNotEmpty(message)) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("unspecified: setting request attribute: " + PARAM_MESSAGE + ", value: " + message + ", source task variable: " + VAR_MESSAGE + ".");
				}
				request.setAttribute(PARAM_MESSAGE, message);
			} else {
				// This is thrown inside the try but not caught by it, since only CSException is
				// handled, so super.unspecified is never reached.
				throw new RuntimeException("Missing required task variable: " + VAR_MESSAGE);
			}
			
			super.unspecified(context, request, response);
		} catch (CSException cse) {
			// Checked errors from getVariable are rethrown unchecked, with the cause kept.
			throw new RuntimeException("Error while communicating with TeamSite: " + cse.getMessage(), cse);
		}
	}
}
