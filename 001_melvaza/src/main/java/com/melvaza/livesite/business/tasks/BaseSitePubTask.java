/*
 * Base for site publishing tasks; it passes the status and task name to BaseCallableTask and keeps
 * the context service that subclasses use for client and business-layer access.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.livesite.task.BaseCallableTask;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

public abstract class BaseSitePubTask<V extends DefaultTaskStatus> extends BaseCallableTask<V>
{

    protected LiveSiteContextService mLivesiteContext;

    public BaseSitePubTask(V status, String taskName, LiveSiteContextService livesiteContext)
    {
        super(status, taskName);
        mLivesiteContext = livesiteContext;
    }
        
}
