/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100;

import java.io.File;

/**
 * Install locations from settings: iw.home (default ${java.io.tmpdir}/livesite-iwhome) and
 * iw.configs (default &lt;iw.home&gt;/iwconfigs).
 */
public class InstalledLocations {

    private static final InstalledLocations INSTANCE = new InstalledLocations();

    public static InstalledLocations getInstance() {
        return INSTANCE;
    }

    public String getIwHome() {
        return System.getProperty("iw.home", new File(System.getProperty("java.io.tmpdir"), "livesite-iwhome").getPath());
    }

    public String getIwconfigs() {
        return System.getProperty("iw.configs", new File(getIwHome(), "iwconfigs").getPath());
    }
}
