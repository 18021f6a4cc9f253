/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.naming;

import com.melvaza.cssdk.filesys.CSVPath;

import java.util.Locale;

/**
 * Where the rendition of a master file goes: a folder named by the locale beside the master
 * (/x/home.page in fr_FR is /x/fr_FR/home.page), as the globalization service places them.
 */
public class Schemes
{
    public static CSVPath getLocaleRenditionVpathByFile(CSVPath masterVpath, Locale locale)
    {
        return masterVpath.getParentPath().concat(locale + "/" + masterVpath.getName());
    }
}
