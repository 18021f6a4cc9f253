/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.ops;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * A file operation's source and destination: the destination comes from the "dest" request
 * parameter; the operation sets the rest as it runs.
 */
public class FilesysOpsContext implements Context
{
    private static final long serialVersionUID = 1L;

    private CSVPath mSourceVPath;
    private CSVPath mDestVPath;
    private int mKind;
    private int mOperation;
    private boolean mCompleted;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String dest = scope.getRequestScope().getParameter(null, "dest");
        if (dest != null && dest.length() > 0)
        {
            mDestVPath = new CSVPath(dest);
        }
    }

    public CSVPath getSourceVPath()
    {
        return mSourceVPath;
    }

    public void setSourceVPath(CSVPath vpath)
    {
        mSourceVPath = vpath;
    }

    public CSVPath getDestVPath()
    {
        return mDestVPath;
    }

    public void setDestVPath(CSVPath vpath)
    {
        mDestVPath = vpath;
    }

    public int getKind()
    {
        return mKind;
    }

    public void setKind(int kind)
    {
        mKind = kind;
    }

    public int getOperation()
    {
        return mOperation;
    }

    public void setOperation(int operation)
    {
        mOperation = operation;
    }

    public boolean isCompleted()
    {
        return mCompleted;
    }

    public void setCompleted(boolean completed)
    {
        mCompleted = completed;
    }
}
