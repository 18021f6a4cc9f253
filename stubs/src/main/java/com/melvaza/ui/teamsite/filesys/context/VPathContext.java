/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;
import com.melvaza.ui.teamsite.auth.CSClientContext;

/**
 * The vpaths the request names: each value of the "vpath" parameter (after the context's
 * parameter prefix, if any).
 */
public class VPathContext implements Context
{
    private static final long serialVersionUID = 1L;

    protected CSVPath[] mVPaths = new CSVPath[0];

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String[] values = scope.getRequestScope().getParameterValues(null, "vpath");
        CSVPath[] vpaths = new CSVPath[values.length];
        for (int i = 0; i < values.length; i++)
        {
            vpaths[i] = new CSVPath(values[i]);
        }
        mVPaths = vpaths;
    }

    public CSVPath[] getVPaths()
    {
        return mVPaths;
    }

    public void setVPaths(CSVPath[] vpaths)
    {
        mVPaths = (vpaths == null) ? new CSVPath[0] : vpaths;
    }

    /**
     * The signed-in user's client, for contexts that look nodes up.
     */
    protected static CSClient client(Context.ScopeAccess scope)
    {
        return ((ScopeAccessPrivate) scope).getContextSet().getContext(CSClientContext.class).getCSClient();
    }
}
