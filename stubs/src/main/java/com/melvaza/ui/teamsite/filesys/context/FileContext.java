/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The files a directory listing shows; the listing command fills it.
 */
public class FileContext implements Context
{
    private static final long serialVersionUID = 1L;

    private transient CSFile[] mFiles = new CSFile[0];

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public CSFile[] getFiles() throws CSException
    {
        return mFiles;
    }

    public void setFiles(CSFile[] files)
    {
        mFiles = (files == null) ? new CSFile[0] : files;
    }
}
