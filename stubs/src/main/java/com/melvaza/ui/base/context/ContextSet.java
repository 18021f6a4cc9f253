/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

import java.io.Serializable;

/**
 * The contexts of one request, each kept by class and id. getContext makes a context that is
 * not there yet; findContext only looks.
 */
public abstract class ContextSet implements Serializable
{
    private static final long serialVersionUID = 1L;

    public abstract <T> T getContext(Class<T> contextClass, String id, boolean create);

    public <T> T getContext(Class<T> contextClass)
    {
        return getContext(contextClass, null, true);
    }

    public <T> T getContext(Class<T> contextClass, boolean create)
    {
        return getContext(contextClass, null, create);
    }

    public <T> T getContext(Class<T> contextClass, String id)
    {
        return getContext(contextClass, id, true);
    }

    public <T> T findContext(Class<T> contextClass)
    {
        return getContext(contextClass, null, false);
    }

    public <T> T findContext(Class<T> contextClass, String id)
    {
        return getContext(contextClass, id, false);
    }
}
