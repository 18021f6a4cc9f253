/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The directory the request's first vpath names: that directory, the root directory of an area,
 * or the parent directory of a file.
 */
public class CurrentDirectoryContext extends CSNodeContext
{
    private static final long serialVersionUID = 1L;

    private transient CSDir mDir;

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        super.create(id, scope);
        try
        {
            CSNode node = (mNodes.length == 0) ? null : mNodes[0];
            if (node instanceof CSDir)
            {
                mDir = (CSDir) node;
            }
            else if (node instanceof CSArea)
            {
                mDir = ((CSArea) node).getRootDir();
            }
            else if (node != null && node.getParent() instanceof CSDir)
            {
                mDir = (CSDir) node.getParent();
            }
        }
        catch (CSException e)
        {
            throw new ContextValidationException("cannot find the directory of " + mVPaths[0], e);
        }
    }

    public CSDir getCurrentDirectory()
    {
        return mDir;
    }
}
