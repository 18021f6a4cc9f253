package com.melvaza.livesite.iw.tools;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * <p>
 * Ant task for munging / cleaning the iw-webd.conf file.
 * </p>
 */
public class WebdConfMungerTask extends AbstractMungerTask {

    /**
     * <p>
     * Runs the configured operation (munge by default) on the target file.
     * </p>
     */
    public void execute() throws BuildException {
        // Get incoming data from Ant
        String filePath = getTargetFilePath();
        String operation = getOperation();

        // A null or blank operation defaults to munge.
        if (null == operation || "".equals(operation.trim())) {
            // default to munge
            operation = "munge";
        }

        // Log our args.
        try {
            log("operation:       " + operation);
            // The canonical path is only for the log. If it cannot be resolved, the task stops
            // before the file is touched.
            log("iw-webd.conf file: " + new File(filePath).getCanonicalPath() + "...");
        } catch (IOException e) {
            throw new RuntimeException("Error while accessing file: " + filePath
                    + ", message: " + e.getMessage(), e);
        }

        long start = System.currentTimeMillis();

        WebdConfMunger munger = new WebdConfMunger(filePath);
        // Anything but "munge", ignoring letter case, runs clean, misspellings included.
        if (operation.equalsIgnoreCase("munge")) {
            munger.munge();
        } else {
            munger.clean();
        }

        log(operation + " complete in " + (System.currentTimeMillis() - start) + "ms.");
    }
}
