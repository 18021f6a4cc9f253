/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.impl.context;

import com.melvaza.ui.base.context.Context;

import javax.servlet.http.HttpServletRequest;

/**
 * The scopes of one HTTP request, as the command servlet hands them to the contexts it makes.
 * A parameter prefix, when given, is put in front of the parameter names the contexts read.
 */
public class ScopeAccessPrivate extends Context.ScopeAccess
{
    private final HttpServletRequest mRequest;
    private final ContextSetPrivate mContextSet;
    private final String mPrefix;

    public ScopeAccessPrivate(HttpServletRequest request, ContextSetPrivate contextSet, String prefix)
    {
        mRequest = request;
        mContextSet = contextSet;
        mPrefix = prefix;
    }

    public Context.RequestScope getRequestScope()
    {
        return new Context.RequestScope(mRequest, mPrefix);
    }

    public Context.SessionScope getSessionScope()
    {
        return new Context.SessionScope(mRequest.getSession(true));
    }

    public Context.ApplicationScope getApplicationScope()
    {
        return new Context.ApplicationScope(mRequest.getServletContext());
    }

    public Context.HeaderScope getHeaderScope()
    {
        return new Context.HeaderScope(mRequest);
    }

    /**
     * The set the context is made for, so that a context can read the contexts it rests on.
     */
    public ContextSetPrivate getContextSet()
    {
        return mContextSet;
    }

    public HttpServletRequest getRequest()
    {
        return mRequest;
    }
}
