/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.auth;

import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.teamsite.auth.CSClientContext;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Whether the user may run a command, answered as the content server does, from the user's roles and
 * without asking the command: 1 (permitted) for a master user and for a user one of whose roles has the
 * command id among its operations, else 3 (not permitted). The roles are the same on every branch, so the
 * object or container checked on does not change the answer.
 */
public class AuthorizationManager
{
    private static final Log LOG = LogFactory.getLog(AuthorizationManager.class);

    private static final AuthorizationManager INSTANCE = new AuthorizationManager();

    public static AuthorizationManager instance()
    {
        return INSTANCE;
    }

    public int isPermitted(String commandId, ContextSet contextSet)
    {
        try
        {
            CSUser user = contextSet.getContext(CSClientContext.class).getCSClient().getCurrentUser();
            if (user.isMaster())
            {
                return Command.ALLOWED;
            }
            for (CSRole role : user.getRoles(null))
            {
                if (Arrays.asList(role.getOperations()).contains(new CSOperation(commandId)))
                {
                    return Command.ALLOWED;
                }
            }
        }
        catch (CSException e)
        {
            LOG.warn("isPermitted " + commandId + ": " + e.getMessage(), e);
        }
        return Command.NOT_ALLOWED;
    }

    public int[] isPermitted(String[] commandIds, ContextSet contextSet)
    {
        int[] result = new int[commandIds.length];
        for (int i = 0; i < commandIds.length; i++)
        {
            result[i] = isPermitted(commandIds[i], contextSet);
        }
        return result;
    }

    public int isPermitted(String commandId, ContextSet contextSet, Object currentObject)
    {
        return isPermitted(commandId, contextSet);
    }

    public int isPermittedOnContainer(String commandId, ContextSet contextSet, CSNode container)
    {
        return isPermitted(commandId, contextSet);
    }
}
