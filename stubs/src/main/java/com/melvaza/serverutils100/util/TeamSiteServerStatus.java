/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100.util;

import java.io.File;

/** The content server stand-in runs when its folder (cssdk.root) is there. */
public final class TeamSiteServerStatus {

    private TeamSiteServerStatus() {
    }

    public static boolean isTSServerRunning() {
        return new File(System.getProperty("cssdk.root", new File(System.getProperty("java.io.tmpdir"), "livesite-cs").getPath())).isDirectory();
    }
}
