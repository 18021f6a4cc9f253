/*
 * Abstract base for site tasks. It passes the status and task name to the callable task superclass
 * and keeps the LiveSite context for subclasses.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;

public abstract class BaseSitePubTask<V extends DefaultTaskStatus> extends BaseCallableTask<V>
{

	protected LiveSiteContext mLivesiteContext;

	public BaseSitePubTask(V status, String name,LiveSiteContext livesiteContext)
	{
		super(status, name);
		mLivesiteContext = livesiteContext;
	}

}
