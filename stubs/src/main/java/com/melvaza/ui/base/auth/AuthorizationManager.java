/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.auth;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.command.AbstractCommand;
import com.melvaza.ui.base.command.Command;
import com.melvaza.ui.base.command.CommandManager;
import com.melvaza.ui.base.context.ContextSet;

/**
 * Whether the user may run a command: asks the registered command itself (1 = permitted,
 * 2 = permitted but disabled, 3 = not permitted). An id that is not registered is not permitted.
 */
public class AuthorizationManager
{
    private static final AuthorizationManager INSTANCE = new AuthorizationManager();

    public static AuthorizationManager instance()
    {
        return INSTANCE;
    }

    public int isPermitted(String commandId, ContextSet contextSet)
    {
        return CommandManager.instance().isAllowed(commandId, contextSet);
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
        Command command = CommandManager.instance().getCommand(commandId);
        if (command == null)
        {
            return Command.NOT_ALLOWED;
        }
        return (command instanceof AbstractCommand)
            ? ((AbstractCommand) command).isAllowed(contextSet, currentObject) : command.isAllowed(contextSet);
    }

    public int isPermittedOnContainer(String commandId, ContextSet contextSet, CSNode container)
    {
        Command command = CommandManager.instance().getCommand(commandId);
        if (command == null)
        {
            return Command.NOT_ALLOWED;
        }
        return (command instanceof AbstractCommand)
            ? ((AbstractCommand) command).isAllowedOnContainer(contextSet, container) : command.isAllowed(contextSet);
    }
}
