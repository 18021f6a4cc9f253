/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.ui.base.util.BooleanContext;

/**
 * The "overwrite" request parameter: whether an operation may replace existing files.
 */
public class OverwriteContext extends BooleanContext
{
    private static final long serialVersionUID = 1L;

    public void create(String id, ScopeAccess scope)
    {
        super.create("overwrite", scope);
    }

    public boolean isOverwrite()
    {
        return isTrue();
    }
}
