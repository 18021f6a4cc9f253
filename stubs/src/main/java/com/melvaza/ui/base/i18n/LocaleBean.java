/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Locale helpers of the UI.
 */
public class LocaleBean
{
    /**
     * "fr_FR" or "fr-FR" to a Locale.
     */
    public static Locale stringToLocale(String s)
    {
        return Locale.forLanguageTag(s.trim().replace('_', '-'));
    }

    /**
     * The given locales whose language this Java runtime knows, in the given order.
     */
    public static Locale[] validateUserPreferredLocales(Locale[] locales)
    {
        Set<String> languages = new HashSet<String>();
        for (Locale l : Locale.getAvailableLocales())
        {
            languages.add(l.getLanguage());
        }
        List<Locale> valid = new ArrayList<Locale>();
        for (Locale l : Arrays.asList(locales))
        {
            if (l != null && l.getLanguage().length() > 0 && languages.contains(l.getLanguage()))
            {
                valid.add(l);
            }
        }
        return valid.toArray(new Locale[valid.size()]);
    }
}
