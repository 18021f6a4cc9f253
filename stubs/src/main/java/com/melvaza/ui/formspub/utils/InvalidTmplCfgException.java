/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

/**
 * The templating configuration cannot be read or written.
 */
public class InvalidTmplCfgException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidTmplCfgException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
