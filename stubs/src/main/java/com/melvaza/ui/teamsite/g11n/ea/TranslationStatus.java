/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.ea;

import java.util.Locale;

/**
 * The translation status of a localized file, kept by name in its G11N/TranslationStatus
 * attribute.
 */
public enum TranslationStatus
{
    TRANSLATION_NEEDED("Translation needed"),
    IN_PROGRESS("In progress"),
    DONE("Done"),
    DO_NOT_TRANSLATE("Do not translate");

    private final String mDisplayName;

    TranslationStatus(String displayName)
    {
        mDisplayName = displayName;
    }

    /**
     * The status of that name, any case, with or without underscores ("InProgress",
     * "in_progress"); null for none.
     */
    public static TranslationStatus fromString(String s)
    {
        String key = (s == null) ? "" : s.replace("_", "").trim();
        for (TranslationStatus t : values())
        {
            if (t.name().replace("_", "").equalsIgnoreCase(key))
            {
                return t;
            }
        }
        return null;
    }

    public String getDisplayName(Locale locale)
    {
        return mDisplayName;
    }
}
