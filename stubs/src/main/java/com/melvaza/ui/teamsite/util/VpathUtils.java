/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

import com.melvaza.cssdk.filesys.CSVPath;

/**
 * Vpath helpers.
 */
public class VpathUtils
{
    /**
     * The same file in the staging area of its branch.
     */
    public static CSVPath convertToStaging(CSVPath vpath)
    {
        if (vpath.getArea() == null)
        {
            return vpath;
        }
        String rel = vpath.getAreaRelativePath().toString();
        CSVPath staging = vpath.getBranch().concat("STAGING");
        return rel.length() == 0 ? staging : staging.concat(rel.startsWith("/") ? rel.substring(1) : rel);
    }
}
