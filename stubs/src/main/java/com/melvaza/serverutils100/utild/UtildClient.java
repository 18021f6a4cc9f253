/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100.utild;

import com.melvaza.serverutils100.IWConfig;
import com.melvaza.serverutils100.InstalledLocations;

/** Server properties: iwhome from the install locations, others from iw.cfg's [iwutild] section. */
public final class UtildClient {

    private UtildClient() {
    }

    public static String getServerProperty(String name) throws UtildClientException {
        String value = "iwhome".equals(name) ? InstalledLocations.getInstance().getIwHome() : IWConfig.getConfig().getString("iwutild", name);
        if (value == null) {
            throw new UtildClientException("No server property " + name);
        }
        return value;
    }
}
