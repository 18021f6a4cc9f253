/*
 * Posts the task's socialUpdate variable through the injected TwitterService, then sets the task's
 * success callback.
 */
package com.melvaza.livesite.workflow.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.social.impl.TwitterService;
import com.melvaza.livesite.workflow.WorkflowUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TwitterPublishTask extends AbstractUrlExternalTask {

	/**
	 * Must be set through the setter before execution, because handleExecution calls it without a
	 * null check.
	 */
	private TwitterService twitterService;

	private static final String SOCIAL_UPDATE_VARIABLE = "socialUpdate";
	
	private final Log logger = LogFactory.getLog(TwitterPublishTask.class);
	
	@Override
	protected void handleExecution(final TaskContext context) throws CSException {
		CSTask task = context.getTask();
		String message = task.getVariable(SOCIAL_UPDATE_VARIABLE);
		// The post runs before the callback is set, so an exception here leaves the task without a
		// success callback.
		twitterService.post(message);
		context.setCallback(WorkflowUtils.getSuccessCallback(task, null));
	}

	public TwitterService getTwitterService() {
		return twitterService;
	}

	public void setTwitterService(TwitterService twitterService) {
		this.twitterService = twitterService;
	}
	
}
