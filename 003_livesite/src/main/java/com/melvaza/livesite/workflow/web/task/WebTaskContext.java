package com.melvaza.livesite.workflow.web.task;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.workflow.task.TaskContext;

/**
 * Interface for Web Task context.
 * Contains methods needed to set a forward.
 */
public interface WebTaskContext extends TaskContext
{
	/**
	 * Set the forward to be returned in when responding to the web request.
	 *
	 * @param forward the forward that the task wants the Controller to handle the web request with.
	 */
	void setForward(ForwardAction forward);

	/**
	 * Get the forward that is to handle the web request this task is being called from.
	 *
	 * @return the forward to use to respond to the request.
	 */
	ForwardAction getForward();
}
