package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.cssdk.workflow.CSWorkflowEngine;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.auth.CSClientContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remove active jobs.  Supports a parameter, "job_scope", which is user (only remove the current user's jobs,
 * the default) or system (all active jobs in the system).
 */
public class RemoveJobsCommand extends AbstractCommand {

    protected enum JobScope {
        user,
        system
    }

    public static final String JOBS_REMOVED_ATTR = "RemoveJobsCommand.removedJobCount";

    public static final String JOB_SCOPE_PARAM = "job_scope";

    protected final Log mLogger = LogFactory.getLog(RemoveJobsCommand.class);

    private JobScope mJobScope;

    /**
     * Construct the RemoveJobsCommand, parsing the "job_scope" parameter.  Defaults to user scope if not specified.
     */
    public RemoveJobsCommand(CommandParameters params) {

        String tmp = params.getParameter(JOB_SCOPE_PARAM);
        if (null == tmp || "".equals(tmp)) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("SetMetaTagsCommand: no job scope specfied.");
            }
            mJobScope = JobScope.user;
        } else {
            mJobScope = JobScope.valueOf(tmp.toLowerCase());
        }

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("RemoveJobsCommand: job scope: " + mJobScope);
        }
    }

    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[]{
                new CommandContextDescriptor(CSClientContext.class)
        };
    }

    /**
     * Terminates the active jobs in the configured scope.
     *
     * @param contextSet Should contain the CSClientContext.
     * @return Always SUCCESS.
     */
    public CommandForward execute(ContextSet contextSet) throws Exception {

        // Get the CSClient and user name.
        CSClientContext clientCtx = (CSClientContext) contextSet.getContext(CSClientContext.class);
        CSClient client = clientCtx.getCSClient();
        String username = clientCtx.getUserName();

        // Fetch the jobs in the configured scope.
        String query = mJobScope.equals(JobScope.user)
                ? getUserScopeQuery(client)
                : getSystemScopeQuery();
        CSWorkflowEngine engine = client.getWorkflowEngine();
        CSWorkflow[] workflows = engine.getWorkflowsByQuery(query);
        int count = workflows.length;

        if (mLogger.isDebugEnabled()) {
            mLogger.debug("execute: found " + count + " jobs " +
                    (mJobScope.equals(JobScope.user)
                            ? "owned by " + username
                            : "in the system") +
                    ".");
        }

        int deathCount = 0;
        for (int i = 0; i < count; i++) {
            try {
                engine.terminateWorkflow(workflows[i].getId());
                deathCount++;
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("execute: successfully removed workflow: " + workflows[i].getId());
                }
            } catch (CSException cse) {
                // The workflow can't be removed - log it and continue with the rest.
                mLogger.error("Caught CSException while removing job: " + workflows[i].getId() + ", skipping...");
            }
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("execute: total jobs removed: " + deathCount);
        }

        // Always success - failures to remove individual jobs are only logged.
        return CommandForward.SUCCESS;
    }

    /**
     * Construct a query that will find all active jobs owned by the current user.
     *
     * @param client The client.
     * @return The query - PCDATA representation of the query as required by CS.
     */
    protected String getUserScopeQuery(CSClient client) {
        return "<wfquery>" +
                "<and>" +
                "<active/>" +
                "<ownedby v=\"" + client.getCurrentUser().getName() + "\"/>" +
                "</and>" +
                "</wfquery>";
    }

    /**
     * Construct a query that will find all active jobs in the system.
     *
     * @return The query - PCDATA representation of the query as required by CS.
     */
    protected String getSystemScopeQuery() {
        return "<wfquery>" +
                "<and>" +
                "<active/>" +
                "</and>" +
                "</wfquery>";
    }

    public JobScope getJobScope() {
        return mJobScope;
    }

    public void setJobScope(JobScope jobScope) {
        mJobScope = jobScope;
    }
}
