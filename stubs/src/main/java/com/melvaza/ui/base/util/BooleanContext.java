/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.util;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * A yes/no request parameter named by the context id ("confirmation", "force_ui", ...):
 * "true"/"yes"/"on"/"1" is true, any other value false, no parameter undefined.
 */
public class BooleanContext implements Context
{
    private static final long serialVersionUID = 1L;

    private Boolean mFlag;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String value = (id == null) ? null : scope.getRequestScope().getParameter(null, id);
        if (value != null)
        {
            String v = value.trim().toLowerCase();
            mFlag = Boolean.valueOf(v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1"));
        }
    }

    public Boolean getFlag()
    {
        return mFlag;
    }

    public boolean isDefined()
    {
        return mFlag != null;
    }

    public boolean isTrue()
    {
        return mFlag != null && mFlag.booleanValue();
    }

    public boolean isFalse()
    {
        return mFlag != null && !mFlag.booleanValue();
    }
}
