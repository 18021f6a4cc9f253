/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

import com.melvaza.ui.base.util.BooleanContext;

/**
 * Whether the user confirmed the operation: the "confirm" request parameter.
 */
public class ConfirmContext extends BooleanContext
{
    private static final long serialVersionUID = 1L;

    public void create(String id, ScopeAccess scope)
    {
        super.create("confirm", scope);
    }

    public boolean isConfirm()
    {
        return isTrue();
    }
}
