/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

/**
 * The branch of a vpath does not exist.
 */
public class BranchNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BranchNotFoundException(String message)
    {
        super(message);
    }
}
