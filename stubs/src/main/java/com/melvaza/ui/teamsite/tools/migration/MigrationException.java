/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.tools.migration;

import com.melvaza.cssdk.filesys.CSVPath;

/**
 * A file could not be migrated.
 */
public class MigrationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final CSVPath mVpath;

    public MigrationException(String message, Throwable cause, CSVPath vpath)
    {
        super(message, cause);
        mVpath = vpath;
    }

    public CSVPath getVpath()
    {
        return mVpath;
    }
}
