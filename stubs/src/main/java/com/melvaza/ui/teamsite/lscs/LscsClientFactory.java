/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.lscs;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.Factory;

import java.util.Properties;

/**
 * The content query client for a content server session.
 */
public class LscsClientFactory
{
    public static Client getLscsClient(CSClient client)
    {
        Client lscs = new Factory().getClient(new Properties());
        lscs.setSessionString(client.getContext().getSessionString());
        return lscs;
    }
}
