/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.context;

import com.melvaza.ui.base.impl.context.ScopeAccessPrivate;

import java.util.Locale;

/**
 * The locale of the request: the "locale" parameter, else the browser's first locale, else
 * the default locale of this machine.
 */
public class LocaleContext implements Context
{
    private static final long serialVersionUID = 1L;

    private Locale mLocale = Locale.getDefault();

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        String param = scope.getRequestScope().getParameter(null, "locale");
        if (param != null && param.length() > 0)
        {
            mLocale = Locale.forLanguageTag(param.replace('_', '-'));
        }
        else if (scope instanceof ScopeAccessPrivate)
        {
            Locale[] locales = ((ScopeAccessPrivate) scope).getHeaderScope().getLocales();
            if (locales.length > 0)
            {
                mLocale = locales[0];
            }
        }
    }

    public Locale getLocale()
    {
        return mLocale;
    }
}
