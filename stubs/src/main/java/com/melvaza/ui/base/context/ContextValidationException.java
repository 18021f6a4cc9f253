/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

/**
 * A context could not be made from the request (a missing or bad parameter, no signed-in user).
 */
public class ContextValidationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ContextValidationException(String message)
    {
        super(message);
    }

    public ContextValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
