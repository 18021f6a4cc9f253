/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.formspub.utils;

import com.melvaza.cssdk.common.CSClient;

/**
 * Gives the templating helpers.
 */
public class TemplateManagerFactory
{
    public static TemplateManager templateManager(CSClient client)
    {
        return new TemplateManager(client);
    }

    public static TSTPathUtils tstPathUtils()
    {
        return new TSTPathUtils();
    }
}
