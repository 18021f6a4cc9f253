/*
 * Command whose execute does no work and always forwards to SUCCESS; whether it is offered depends
 * only on the Site Publisher license. The node and container checks both delegate to the
 * context-only isAllowed, which returns 3 when unlicensed and 1 otherwise.
 */
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

public class ShowSiteMapCommand extends AbstractCommand
{
    @Override
    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        return CommandForward.SUCCESS;
    }

    @Override
    public CommandContextDescriptor[] getNeededContexts()
    {
        // No contexts are declared, and the result is null rather than an empty array.
        return null;
    }


    @Override
    public int isAllowed(ContextSet contextSet) {
        if (TeamSiteLicenseUtils.isLicensedForSitePublisher() == false) {
            return 3;
        }

        return 1;
    }

    @Override
    public int isAllowed(ContextSet contextSet, CSNode node) {
        return isAllowed(contextSet);
    }

    @Override
    protected int isAllowedOnContainer(ContextSet contextSet, CSNode node)
            throws CSException {
        return isAllowed(contextSet);
    }
}
