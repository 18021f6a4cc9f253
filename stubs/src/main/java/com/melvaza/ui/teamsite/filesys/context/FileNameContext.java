/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * A file name the request gives in the "name" parameter (a new name for a rename, say).
 */
public class FileNameContext implements Context
{
    private static final long serialVersionUID = 1L;

    private String mName;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        mName = scope.getRequestScope().getParameter(null, "name");
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }
}
