/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys.context;

import java.util.HashSet;
import java.util.Set;

/**
 * File names that the file lists hide, and names of files shown as XML.
 */
public class FileAttributeContext
{
    private static final Set<String> HIDDEN = new HashSet<String>();
    private static final Set<String> XML = new HashSet<String>();

    public static synchronized void addHiddenName(String name)
    {
        HIDDEN.add(name);
    }

    public static synchronized void addXmlName(String name)
    {
        XML.add(name);
    }

    public static synchronized boolean isHiddenName(String name)
    {
        return HIDDEN.contains(name);
    }
}
