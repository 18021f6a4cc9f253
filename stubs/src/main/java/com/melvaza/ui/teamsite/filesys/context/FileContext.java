/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected files: those at the request's vpaths (a vpath with no file is left out); a
 * listing command replaces them with the files it lists.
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
        CSNodeContext nodes = new CSNodeContext();
        nodes.create(id, scope);
        List<CSFile> files = new ArrayList<CSFile>();
        for (CSNode node : nodes.getNodes())
        {
            if (node instanceof CSFile)
            {
                files.add((CSFile) node);
            }
        }
        mFiles = files.toArray(new CSFile[files.size()]);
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
