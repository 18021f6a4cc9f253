/* Stand-in for the maker's application server utilities, written from the project's callers. */
package com.melvaza.wcm.jboss.api;

import com.melvaza.wcm.install.util.InstallException;
import com.melvaza.wcm.install.util.InstallerInventory;

import java.io.File;

/** The application server's deployment folder: &lt;ApplicationContainer home&gt;/standalone/deployments. */
public final class JbossUtil {

    private JbossUtil() {
    }

    public static String getDeploymentDirectory() throws InstallException {
        return new File(new InstallerInventory().getComponentHomeDirectory("ApplicationContainer"), "standalone" + File.separator + "deployments").getPath();
    }
}
