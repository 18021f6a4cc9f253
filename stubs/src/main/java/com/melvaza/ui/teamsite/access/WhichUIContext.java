/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.access;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * Which of the two UIs the user works in: "ccpro" (default) or "ccstd". A "whichUI" request
 * parameter sets it for the rest of the session.
 */
public class WhichUIContext implements Context
{
    private static final long serialVersionUID = 1L;

    private static final String SESSION_ATTRIBUTE = WhichUIContext.class.getName();

    private String mWhichUI = "ccpro";

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String param = scope.getRequestScope().getParameter(null, "whichUI");
        if (param != null && param.length() > 0)
        {
            scope.getSessionScope().setAttribute(SESSION_ATTRIBUTE, param);
        }
        Object kept = scope.getSessionScope().getAttribute(SESSION_ATTRIBUTE);
        if (kept != null)
        {
            mWhichUI = kept.toString();
        }
    }

    public String getWhichUI()
    {
        return mWhichUI;
    }
}
