/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.ecmconnector.otca;

/**
 * The connector to the outside content archive: active when the system property
 * otca.active is "true" (not by default; no such archive runs here).
 */
public class OTCAConnectorConfig
{
    public static boolean isOTCAActive()
    {
        return Boolean.getBoolean("otca.active");
    }
}
