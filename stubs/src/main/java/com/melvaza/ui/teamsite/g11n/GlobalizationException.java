/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

/**
 * A globalization operation (locales, renditions, translation status) failed.
 */
public class GlobalizationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public GlobalizationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
