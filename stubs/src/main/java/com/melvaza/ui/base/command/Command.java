/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.command;

import com.melvaza.ui.base.context.ContextSet;

/**
 * A command that the command servlet runs: it names the contexts it needs, says whether it is
 * allowed and whether it can handle the current object, and executes to a {@link CommandForward}.
 * isAllowed answers one of ALLOWED, ALLOWED_BUT_DISABLED (also CHECKOUT_REQUIRED) or NOT_ALLOWED.
 */
public interface Command
{
    int ALLOWED = 1;
    int ALLOWED_BUT_DISABLED = 2;
    int CHECKOUT_REQUIRED = 2;
    int NOT_ALLOWED = 3;

    CommandForward SUCCESS = CommandForward.SUCCESS;
    CommandForward ERROR = CommandForward.ERROR;
    CommandForward CANTHANDLE = CommandForward.CANTHANDLE;

    CommandContextDescriptor[] getNeededContexts();

    int isAllowed(ContextSet contextSet);

    boolean doPermissionCheckOnExecute(ContextSet contextSet);

    CommandForward canHandle(ContextSet contextSet, Object currentObject);

    CommandForward execute(ContextSet contextSet) throws Exception;
}
