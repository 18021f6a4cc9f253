/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.auth;

import com.melvaza.ui.base.auth.AuthorizationManager;

/**
 * The authorization manager of the content server UI; answers as {@link AuthorizationManager}.
 */
public class CSAuthorizationManager extends AuthorizationManager
{
    private static final CSAuthorizationManager INSTANCE = new CSAuthorizationManager();

    public static CSAuthorizationManager instance()
    {
        return INSTANCE;
    }
}
