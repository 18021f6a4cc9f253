/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.i18n.LocaleBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The locales to translate into: the values of the "locales" request parameter.
 */
public class TranslationContext implements Context
{
    private static final long serialVersionUID = 1L;

    private final List<Locale> mLocales = new ArrayList<Locale>();

    public boolean doBeanInitialize()
    {
        return false;
    }

    public void create(String id, Context.ScopeAccess scope) throws ContextValidationException
    {
        for (String s : scope.getRequestScope().getParameterValues(null, "locales"))
        {
            for (String one : s.split(","))
            {
                if (one.trim().length() > 0)
                {
                    mLocales.add(LocaleBean.stringToLocale(one));
                }
            }
        }
    }

    public List<Locale> getTranslationLocales()
    {
        return mLocales;
    }
}
