/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.admin.api;

import com.melvaza.cssdk.impl.Repository;
import com.melvaza.serverutils100.InstalledLocations;

/**
 * Where the content server is installed (iw.home, as the server utilities give it) and where
 * its content is mounted as files (the content server stand-in's folder, cssdk.root).
 */
public class Location
{
    public static String getIWHome()
    {
        return InstalledLocations.getInstance().getIwHome();
    }

    public static String getIWMount()
    {
        return Repository.root().getPath();
    }
}
