/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;
import com.melvaza.ui.teamsite.auth.CSClientContext;

/**
 * The workflow task the request works in: the "taskid" parameter. Valid when it names an
 * active task.
 */
public class TaskContext implements Context
{
    private static final long serialVersionUID = 1L;

    private transient CSTask mTask;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String taskId = scope.getRequestScope().getParameter(null, "taskid");
        if (taskId == null || taskId.length() == 0)
        {
            return;
        }
        CSClient client = ((ScopeAccessPrivate) scope).getContextSet().getContext(CSClientContext.class).getCSClient();
        try
        {
            mTask = client.getTask(Integer.parseInt(taskId.trim()));
        }
        catch (CSException e)
        {
            throw new ContextValidationException("no task " + taskId, e);
        }
        catch (NumberFormatException e)
        {
            throw new ContextValidationException("bad task id " + taskId, e);
        }
    }

    public CSTask getTask()
    {
        return mTask;
    }

    public boolean isValid()
    {
        return mTask != null && mTask.isValid();
    }
}
