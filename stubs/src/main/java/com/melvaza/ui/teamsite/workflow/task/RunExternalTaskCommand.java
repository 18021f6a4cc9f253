/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.workflow.task;

import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.context.ContextSetPrivate;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

/**
 * The host's entry to an external task that is active (command iw.workflow.run_external_task, registered by the
 * command registry itself, parameter taskid): runs the task's command as the content server runs it on
 * activation, with the request's parameters, and answers the tasks of the job as plain text, one
 * "id name active|inactive" a line.
 */
public class RunExternalTaskCommand extends AbstractCommand
{
    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(TaskContext.class) };
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        CSTask task = contextSet.getContext(TaskContext.class).getTask();
        if (!(task instanceof CSExternalTask) || !task.isActive())
        {
            contextSet.getContext(ErrorContext.class).addError("no active external task (taskid)", null);
            return ERROR;
        }
        ScopeAccessPrivate scope = (ScopeAccessPrivate) ((ContextSetPrivate) contextSet).getScopeAccess();
        ((CSExternalTask) task).runCommand(new Hashtable<String, String[]>(scope.getRequest().getParameterMap()));
        HttpServletResponse response = ((ContextSetPrivate) contextSet).getResponse();
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        for (CSTask t : task.getWorkflow().getTasks())
        {
            out.println(t.getId() + " " + t.getName() + " " + (t.isActive() ? "active" : "inactive"));
        }
        out.flush();
        return null;
    }
}
