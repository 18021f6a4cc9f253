/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.ccstd.filesys;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The names of the UI configurations a directory list of the simple UI is drawn with; the
 * listing command sets them for the view.
 */
public class ListDirUiConfigContext implements Context
{
    private static final long serialVersionUID = 1L;

    private String mDirectoryListHeading;
    private String mFileListHeading;
    private String mFileListPagedList;
    private String mFileNodeLinkConfig;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public String getDirectoryListHeading() { return mDirectoryListHeading; }
    public void setDirectoryListHeading(String v) { mDirectoryListHeading = v; }
    public String getFileListHeading() { return mFileListHeading; }
    public void setFileListHeading(String v) { mFileListHeading = v; }
    public String getFileListPagedList() { return mFileListPagedList; }
    public void setFileListPagedList(String v) { mFileListPagedList = v; }
    public String getFileNodeLinkConfig() { return mFileNodeLinkConfig; }
    public void setFileNodeLinkConfig(String v) { mFileNodeLinkConfig = v; }
}
