/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.blc;

/**
 * The configuration of a branch cannot be read or written.
 */
public class BranchConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BranchConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
