package com.melvaza.livesite.business;

import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.task.TaskService;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

public class BusinessTask extends BaseBusiness
{
	/**
	 * Spring bean name resolved on every getService call.
	 */
	protected static final String BEAN_KEY = "teamsite.task.AsynchronousTaskService";
	
	protected TaskService getService()
	{
		// Looked up on each call rather than kept in a field.
		return (TaskService)WebApplicationContextUtils.getBean(BEAN_KEY);
	}

	public BusinessTask(LiveSiteContextService liveSiteContext) 
	{
		super(liveSiteContext);
	}
	
	/**
	 * Submit a new task for execution.
	 * 
	 * @param task The task to submit for scheduling/execution
	 * @return The new task ID
	 */
	public long submitTask(BaseCallableTask<DefaultTaskStatus> task)
	{
		// The returned id is the key getTaskStatus expects.
		return getService().submit(task);
	}
	
	/**
	 * Acquire a copy of the current status snapshot for the task
	 * 
	 * @param taskId The task ID
	 * @return A copy of the current status snapshot for the task
	 */
	public DefaultTaskStatus getTaskStatus(long taskId)
	{
		return getService().getTaskStatusSnapshot(taskId);
	}
}
