/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n.dashboard;

import com.melvaza.ui.base.context.AbstractContext;

/**
 * What the dashboard view shows: the locales, as JSON.
 */
public class DashboardContext extends AbstractContext
{
    private static final long serialVersionUID = 1L;

    private String mLocalesJson;

    public DashboardContext()
    {
    }

    public boolean doBeanInitialize()
    {
        return false;
    }

    public String getLocalesJson()
    {
        return mLocalesJson;
    }

    public void setLocalesJson(String localesJson)
    {
        mLocalesJson = localesJson;
    }
}
