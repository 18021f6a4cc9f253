/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.vpreview;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The preview's injection mode: the "injectionMode" request parameter; none when absent.
 */
public class BlobulationContext implements Context
{
    private static final long serialVersionUID = 1L;

    private InjectionConfig.Mode mMode;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String mode = scope.getRequestScope().getParameter(null, "injectionMode");
        if (mode != null && mode.length() > 0)
        {
            mMode = "none".equals(mode) ? InjectionConfig.Mode.NONE
                : ("inline".equals(mode) ? InjectionConfig.Mode.INLINE : new InjectionConfig.Mode(mode));
        }
    }

    public InjectionConfig.Mode getInjectionMode()
    {
        return mMode;
    }
}
