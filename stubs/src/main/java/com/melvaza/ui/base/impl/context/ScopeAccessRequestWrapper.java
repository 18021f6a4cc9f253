/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.impl.context;

import com.melvaza.ui.base.context.Context;

import java.util.HashMap;

/**
 * Wraps a scope access: request parameters come from the given map first, then from the
 * wrapped scope; session and headers are those of the wrapped scope.
 */
public class ScopeAccessRequestWrapper extends Context.ScopeAccess
{
    protected final Context.ScopeAccess original;
    protected final HashMap parameters;
    protected Context.HeaderScope headerScope;

    public ScopeAccessRequestWrapper(Context.ScopeAccess original, HashMap parameters)
    {
        this.original = original;
        this.parameters = parameters;
        if (original instanceof ScopeAccessPrivate)
        {
            headerScope = ((ScopeAccessPrivate) original).getHeaderScope();
        }
    }

    public Context.RequestScope getRequestScope()
    {
        final Context.RequestScope wrapped = original.getRequestScope();
        return new Context.RequestScope(wrapped.getRequest(), null)
        {
            public String getParameter(Object prefix, String name)
            {
                Object v = parameters.get(name(prefix, name));
                if (v instanceof String[])
                {
                    return ((String[]) v).length > 0 ? ((String[]) v)[0] : null;
                }
                return (v != null) ? v.toString() : wrapped.getParameter(prefix, name);
            }
        };
    }

    public Context.SessionScope getSessionScope()
    {
        return original.getSessionScope();
    }

    public Context.ApplicationScope getApplicationScope()
    {
        return original.getApplicationScope();
    }
}
