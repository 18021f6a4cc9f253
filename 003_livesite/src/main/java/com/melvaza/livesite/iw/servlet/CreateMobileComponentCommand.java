/*
 * Decides whether a component-creation command is offered for a file-system node. The decision
 * rests on two license checks and then on whether the business component layer accepts the node's
 * virtual path. isAllowedOnContainer hands containers to isAllowed, so nodes and containers get
 * the same answer. execute does no work and returns SUCCESS, and the command asks for no extra
 * contexts.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class CreateMobileComponentCommand
        extends FileSystemCommand {

    /**
     * Returns 3 when either license check fails, 1 when canCreateComponent accepts the path, and 2
     * when it rejects it or the lookup fails.
     */
    protected int isAllowed(ContextSet contextSet, CSNode csNode) throws CSException {

        // disable this command when the license is missing
        if ( !TeamSiteLicenseUtils.isLicensedForSitePublisher() || !TeamSiteLicenseUtils.isLicensedForMobile() )
            return 3;

        // Starts as false so that an exception thrown below leaves the result at 2.
        boolean allowed = false;
        try{
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            BusinessComponent businessComponent = lsContext.getBusinessComponent();
            allowed = businessComponent.canCreateComponent(csNode.getVPath().toString());
        }catch(Exception e){
            // The other create commands here rethrow as CSException, but this one prints the
            // exception and carries on, so a failed context or component lookup reaches the caller
            // as 2.
            e.printStackTrace();
        }
        return (allowed ? 1 : 2);
    }

    protected int isAllowedOnContainer(ContextSet contextSet, CSNode csNode) throws CSException {
        return this.isAllowed(contextSet, csNode);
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
