/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.ccpro.filesys;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The names of the UI configurations a directory list of the full UI is drawn with; the
 * listing command sets them for the view.
 */
public class ListDirUiConfigContext implements Context
{
    private static final long serialVersionUID = 1L;

    private String mActionListConfig;
    private String mFileListHeadingConfig;
    private String mFileNodeLinkConfig;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public String getActionListConfig() { return mActionListConfig; }
    public void setActionListConfig(String v) { mActionListConfig = v; }
    public String getFileListHeadingConfig() { return mFileListHeadingConfig; }
    public void setFileListHeadingConfig(String v) { mFileListHeadingConfig = v; }
    public String getFileNodeLinkConfig() { return mFileNodeLinkConfig; }
    public void setFileNodeLinkConfig(String v) { mFileNodeLinkConfig = v; }
}
