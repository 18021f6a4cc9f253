/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;

import java.util.Map;

/**
 * Messages per locale for the view (for example why a locale cannot be chosen).
 */
public class TranslationMessageContext implements Context
{
    private static final long serialVersionUID = 1L;

    private Map mLocaleMessages;

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
    }

    public Map getLocaleMessages()
    {
        return mLocaleMessages;
    }

    public void setLocaleMessages(Map localeMessages)
    {
        mLocaleMessages = localeMessages;
    }
}
