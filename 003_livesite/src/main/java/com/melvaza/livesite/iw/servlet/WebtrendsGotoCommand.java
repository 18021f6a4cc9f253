/*
 * Decides whether the analytics "go to" command can be offered, and when run passes the configured
 * analytics server address on through a shared context. The availability check looks only at the
 * site-publishing license and the global enabled flag, never at the selected node, and containers
 * get the same answer. At run time the command stops with an error message when the config reports
 * an invalid server URL. Otherwise it stores the configured server URL in the report context.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.webtrends.WebtrendsConfig;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class WebtrendsGotoCommand extends FileSystemCommand {

    /**
     * Returns 3 without a license or while integration is disabled, and 1 otherwise; the context
     * set and node are not consulted.
     */
    protected int isAllowed(ContextSet contextSet, CSNode node) throws CSException {
        if( !TeamSiteLicenseUtils.isLicensedForSitePublisher() )        
            return 3;

        if (WebtrendsConfig.getInstance().isEnabled()) {
            return 1;
        } else {
            // Webtrends disabled
            return 3;
        }
    }
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node) throws CSException {
        return isAllowed(contextSet, node);
    }

    /**
     * No contexts are declared, so execute reads only the error context and the report context it
     * fetches itself.
     */
    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[0];
    }

    public CommandForward execute(ContextSet contextSet) throws Exception 
    {
        ErrorContext errorCtx = (ErrorContext) contextSet.getContext(ErrorContext.class);

        WebtrendsConfig cfg = WebtrendsConfig.getInstance();

        // Check Webtrends config (1 = invalid server url)
        if (cfg.isValid() == WebtrendsConfig.INVALID_SERVERURL) {
            errorCtx.addErrorMessage("livesite.webtrends_sitereports.error.invalidserverurl", "com.melvaza.livesite.common", null);
            return CommandForward.ERROR;
        }

        WebtrendsContext ctx = 
            (WebtrendsContext) contextSet.getContext(WebtrendsContext.class, true);
        ctx.setAnalyticsServer(WebtrendsConfig.getInstance().getServerUrl());

        return CommandForward.SUCCESS;
    }

    public Object getOperationType(ContextSet contextSet) {
        return null;
    }
}
