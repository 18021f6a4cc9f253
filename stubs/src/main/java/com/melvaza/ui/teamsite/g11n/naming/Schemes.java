/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.naming;

import com.melvaza.cssdk.filesys.CSVPath;

import java.util.Locale;

/**
 * Where the rendition of a master file goes: a file of a site goes to the localized site, the
 * folder &lt;site&gt;_&lt;locale&gt; beside the site (sites/home/x.page in fr_FR is
 * sites/home_fr_FR/x.page); any other file to a folder named by the locale beside it
 * (/x/home.dcr in fr_FR is /x/fr_FR/home.dcr).
 */
public class Schemes
{
    public static CSVPath getLocaleRenditionVpathByFile(CSVPath masterVpath, Locale locale)
    {
        String[] rel = (masterVpath.getArea() == null) ? new String[0]
            : masterVpath.getAreaRelativePath().toString().split("/", 3);
        if (rel.length == 3 && "sites".equals(rel[0]))
        {
            return masterVpath.getArea().concat("sites/" + rel[1] + "_" + locale + "/" + rel[2]);
        }
        return masterVpath.getParentPath().concat(locale + "/" + masterVpath.getName());
    }
}
