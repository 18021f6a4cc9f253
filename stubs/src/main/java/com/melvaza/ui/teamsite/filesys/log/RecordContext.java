/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.log;

import com.melvaza.cssdk.filesys.CSRecord;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

/**
 * The record of the file operation just done (the files it touched); the operation sets it.
 */
public class RecordContext implements Context
{
    private static final long serialVersionUID = 1L;

    private transient CSRecord mRecord;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public CSRecord getRecord()
    {
        return mRecord;
    }

    public void setRecord(CSRecord record)
    {
        mRecord = record;
    }
}
