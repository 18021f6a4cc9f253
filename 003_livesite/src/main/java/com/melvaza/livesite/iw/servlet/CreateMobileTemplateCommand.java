/*
 * Checks licensing, then asks BusinessPage.canCreateTemplate whether a template can be created at
 * the node's virtual path. The answer becomes 1 or 2, or 3 when either license is missing.
 * isAllowedOnContainer applies the same check to containers. execute performs no action and
 * returns SUCCESS.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.filesys.FileSystemCommand;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class CreateMobileTemplateCommand
        extends FileSystemCommand {

    protected int isAllowed(final ContextSet contextSet, final CSNode csNode) throws CSException {

        // disable this command when the license is missing
        if ( !TeamSiteLicenseUtils.isLicensedForSitePublisher() || !TeamSiteLicenseUtils.isLicensedForMobile() )
            return 3;

        // Declared before the try because it is read after the block. The catch always throws, so
        // a failed lookup never returns this default false.
        boolean canCreate =false;
        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(contextSet);
            BusinessPage businessPage = lsContext.getBusinessPage();
            canCreate = businessPage.canCreateTemplate(csNode.getVPath().toString());
        } catch (final Exception e){
            // Wrapping keeps the cause attached while meeting the method's CSException signature.
            throw new CSException(e);
        }
            return (canCreate ? 1
                : 2);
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
