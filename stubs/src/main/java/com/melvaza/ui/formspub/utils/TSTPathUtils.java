/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

/**
 * Paths of the templating layout in an area: templatedata/&lt;category&gt;/&lt;type&gt;/data holds the
 * data content records of a type, presentation/ its presentation templates.
 */
public class TSTPathUtils
{
    public static final String TEMPLATEDATA = "templatedata";

    public String getPathToDataDir(String category, String type)
    {
        return TEMPLATEDATA + "/" + category + "/" + type + "/data";
    }

    /**
     * The data type of an area-relative path under templatedata, or null.
     */
    public TemplatingDataType getTDTFromPath(String path)
    {
        String[] parts = (path.startsWith("/") ? path.substring(1) : path).split("/");
        int i = java.util.Arrays.asList(parts).indexOf(TEMPLATEDATA);
        return (i < 0 || parts.length < i + 3) ? null : new TemplatingDataType(parts[i + 1], parts[i + 2]);
    }
}
