/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.tools.validation;

import com.melvaza.cssdk.filesys.CSVPath;

/**
 * A file of a workarea failed validation; the message names the file.
 */
public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final CSVPath mVpath;

    public ValidationException(String message)
    {
        this(message, null, null);
    }

    public ValidationException(String message, CSVPath vpath)
    {
        this(message, null, vpath);
    }

    public ValidationException(String message, Throwable cause)
    {
        this(message, cause, null);
    }

    public ValidationException(String message, Throwable cause, CSVPath vpath)
    {
        super(message, cause);
        mVpath = vpath;
    }

    public CSVPath getVpath()
    {
        return mVpath;
    }

    public String getMessage()
    {
        return (mVpath == null) ? super.getMessage() : super.getMessage() + ": " + mVpath;
    }
}
