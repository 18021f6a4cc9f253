/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.util;

/**
 * The licence checks of the content server UI. This stand-in holds no licence: every check
 * answers false, and no key, setting or date changes that.
 */
public class TeamSiteLicenseUtils
{
    public static boolean isLicensedForSitePublisher()
    {
        return false;
    }

    public static boolean isLicensedForTargeting()
    {
        return false;
    }

    public static boolean isLicensedForMobile()
    {
        return false;
    }
}
