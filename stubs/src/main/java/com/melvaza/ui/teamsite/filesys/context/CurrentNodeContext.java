/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * The node the command works on: the first of the request's vpaths.
 */
public class CurrentNodeContext extends CSNodeContext
{
    private static final long serialVersionUID = 1L;

    public CSNode getCurrentNode()
    {
        return (mNodes.length == 0) ? null : mNodes[0];
    }

    public CSVPath getVPath()
    {
        return (mVPaths.length == 0) ? null : mVPaths[0];
    }

    public void setVPath(CSVPath vpath)
    {
        setVPaths(new CSVPath[] { vpath });
    }
}
