/*
 * Decides whether a page-creation command is offered for a node. The decision uses two license
 * checks and then the business page layer's canCreatePage for the node's virtual path. isAllowed
 * is the single decision point, and isAllowedOnContainer forwards containers to it unchanged.
 * execute returns SUCCESS without acting on the context set, getNeededContexts asks for no
 * contexts, and getOperationType supplies none.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class CreateMobilePageCommand
        extends FileSystemCommand {

    /**
     * Returns 3 when either license is missing, 1 when canCreatePage accepts the path, and 2 when
     * it rejects it.
     */
    protected int isAllowed(final ContextSet contextSet, final CSNode csNode) throws CSException {

        // disable this command when the license is missing
        if ( !TeamSiteLicenseUtils.isLicensedForSitePublisher() || !TeamSiteLicenseUtils.isLicensedForMobile() )
            return 3;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            // Either check is enough; the second check is only made when the first
            // returns false.
            boolean allowed = false;
            
            // Mobile Page Create should be available in both desktop and mobile branch	
	        if (lsContext.getBusinessPage().canCreatePage(csNode.getVPath().toString())
	                || lsContext.getBusinessPage().canCreatePage(csNode.getVPath().toString())) {
	                allowed = true;
	        }

            // With a readable path that canCreatePage rejects, allowed stays false and the caller
            // gets 2.
            return ( allowed ? 1 : 2 );
            
        } catch (final Exception e) {
            // Any failure, including the LiveSiteContext lookup, is wrapped in a CSException, so
            // an error never shows up as a plain 2.
            throw new CSException(e);
        }
    }

    protected int isAllowedOnContainer(final ContextSet contextSet, final CSNode container) throws CSException {
        return this.isAllowed(contextSet, container);
    }

    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[0];
    }

    public CommandForward execute(ContextSet contextSet) throws Exception {
        return CommandForward.SUCCESS;
    }

    public Object getOperationType(ContextSet contextSet) {
        return null;
    }
}
