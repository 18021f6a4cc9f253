/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

/**
 * Base of the contexts whose bean properties are filled from request parameters: each
 * {@link ParamProperty} names a property and the request parameter that sets it.
 */
public abstract class AbstractContext implements Context
{
    private static final long serialVersionUID = 1L;

    public AbstractContext()
    {
    }

    public boolean doBeanInitialize()
    {
        return true;
    }

    public ParamProperty[] getNeededProperties()
    {
        return new ParamProperty[0];
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }
}
