/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * The file the command works on: the node at the first of the request's vpaths, when it is a
 * file or directory.
 */
public class CurrentFileContext extends CSNodeContext
{
    private static final long serialVersionUID = 1L;

    public CSFile getCurrentFile()
    {
        return (mNodes.length > 0 && mNodes[0] instanceof CSFile) ? (CSFile) mNodes[0] : null;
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
