/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.ccstd.portal;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.CommandContextDescriptor;
import com.melvaza.ui.base.command.CommandForward;
import com.melvaza.ui.base.command.CommandParameters;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.auth.CSClientContext;
import com.melvaza.ui.teamsite.filesys.context.AreaContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page portlet "My workareas": puts the signed-in user's workareas, on every branch,
 * into the AreaContext.
 */
public class GetMyWorkareaCommand extends AbstractCommand
{
    protected final CommandParameters mParams;

    public GetMyWorkareaCommand(CommandParameters params)
    {
        mParams = params;
    }

    public CommandContextDescriptor[] getNeededContexts()
    {
        return new CommandContextDescriptor[] { new CommandContextDescriptor(AreaContext.class) };
    }

    public CommandForward execute(ContextSet contextSet) throws Exception
    {
        contextSet.getContext(AreaContext.class).setAreas(myWorkareas(contextSet));
        return SUCCESS;
    }

    private static void addWorkareas(CSClient client, CSBranch branch, List<CSArea> areas) throws Exception
    {
        for (CSWorkarea wa : branch.getWorkareasForUser(client.getCurrentUser(), false))
        {
            areas.add(wa);
        }
        for (CSBranch sub : branch.getSubBranches())
        {
            addWorkareas(client, sub, areas);
        }
    }

    /**
     * The signed-in user's workareas.
     */
    protected static CSArea[] myWorkareas(ContextSet contextSet) throws Exception
    {
        CSClient client = contextSet.getContext(CSClientContext.class).getCSClient();
        List<CSArea> areas = new ArrayList<CSArea>();
        for (CSStore store : client.getRoot().getStores())
        {
            for (CSBranch branch : store.getBranches())
            {
                addWorkareas(client, branch, areas);
            }
        }
        return areas.toArray(new CSArea[areas.size()]);
    }
}
