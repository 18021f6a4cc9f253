/*
 * Reports whether a site-creation command may run on a node. Both licenses must be present, and
 * then the business site layer's canCreateSite decides for the node's virtual path.
 * isAllowedOnContainer reuses isAllowed, so containers are judged the same way. execute is a no-op
 * that returns SUCCESS, and the command declares no needed contexts.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class CreateMobileSiteCommand
        extends FileSystemCommand {

    /**
     * Returns 3 when a license check fails, and otherwise 1 or 2 from canCreateSite.
     */
    protected int isAllowed(final ContextSet contextSet, final CSNode csNode) throws CSException {

        // disable this command when the license is missing
        if ( !TeamSiteLicenseUtils.isLicensedForSitePublisher() || !TeamSiteLicenseUtils.isLicensedForMobile() )
            return 3;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);

            // The node's VPath is passed as a string, and true maps to 1 while false maps to 2.
            boolean canCreate = lsContext.getBusinessSite().canCreateSite(csNode.getVPath().toString());
            return (canCreate ? 1 :
                    2);
        }   catch (final Exception e) {
            // Errors from the context or site lookup reach the caller as a CSException instead of
            // as 2.
            throw new CSException(e);
        }
    }

    protected int isAllowedOnContainer(final ContextSet contextSet, final CSNode container) throws CSException {
        return this.isAllowed(contextSet, container);
    }

    @Override
    public CommandContextDescriptor[] getNeededContexts() {
        return new CommandContextDescriptor[0];
    }

    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception {
        return CommandForward.SUCCESS;
    }

    @Override
    public Object getOperationType(ContextSet contextSet) {
        return null;
    }
}
