/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The forms asset the request names in its "vpath" parameter; valid when there is one.
 */
public class TSTAssetContext implements Context
{
    private static final long serialVersionUID = 1L;

    private transient TSTAsset mAsset;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String vpath = scope.getRequestScope().getParameter(null, "vpath");
        if (vpath != null && vpath.length() > 0)
        {
            mAsset = new TSTAsset(new CSVPath(vpath));
        }
    }

    public TSTAsset getTSTAsset()
    {
        return mAsset;
    }

    public boolean isValid()
    {
        return mAsset != null;
    }
}
