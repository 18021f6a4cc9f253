/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.g11n;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.wcm.service.g11n.GlobalizationService;

/**
 * The UI's handle on the globalization service (masters and localized renditions of files).
 */
public class GlobalizationHelper extends GlobalizationService
{
    protected GlobalizationHelper(CSClient client)
    {
        super(client);
    }

    public static GlobalizationHelper getInstance(CSClient client)
    {
        return new GlobalizationHelper(client);
    }
}
