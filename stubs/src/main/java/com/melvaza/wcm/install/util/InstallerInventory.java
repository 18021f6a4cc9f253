/* Stand-in for the maker's install utilities, written from the project's callers. */
package com.melvaza.wcm.install.util;

import com.melvaza.serverutils100.InstalledLocations;

import java.io.File;

/** Home folder of an installed component: &lt;iw.home&gt;/&lt;component&gt;, which must exist. */
public class InstallerInventory {

    public String getComponentHomeDirectory(String component) throws InstallException {
        File home = new File(InstalledLocations.getInstance().getIwHome(), component);
        if (!home.isDirectory()) {
            throw new InstallException("Component not installed: " + component + " (" + home + ")");
        }
        return home.getPath();
    }
}
