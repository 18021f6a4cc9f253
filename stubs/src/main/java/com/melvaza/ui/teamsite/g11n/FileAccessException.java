/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

/**
 * A file could not be read for a globalization operation.
 */
public class FileAccessException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public FileAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
