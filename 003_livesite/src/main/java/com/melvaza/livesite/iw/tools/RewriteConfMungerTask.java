package com.melvaza.livesite.iw.tools;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * <p>
 * Ant task for munging / cleaning the rewrite.conf file.
 * </p>
 */
public class RewriteConfMungerTask extends AbstractMungerTask {

    /**
     * <p>
     * Runs the configured operation (munge by default) on the target file.
     * </p>
     */
    public void execute() throws BuildException {
        // Get incoming data from Ant
        String filePath = getTargetFilePath();
        String operation = getOperation();

        // A null or blank operation falls back to munge.
        if (null == operation || "".equals(operation.trim())) {
            // default to munge
            operation = "munge";
        }

        // Log our args.
        try {
            log("operation:       " + operation);
            // This path is resolved only for the log. If resolution fails, the task aborts before
            // the file is read or written.
            log("rewrite.conf file: " + new File(filePath).getCanonicalPath() + "...");
        } catch (IOException e) {
            throw new RuntimeException("Error while accessing file: " + filePath
                    + ", message: " + e.getMessage(), e);
        }

        long start = System.currentTimeMillis();

        RewriteConfMunger munger = new RewriteConfMunger(filePath);
        // Any operation other than "munge", in any letter case, runs clean, including a misspelled
        // one.
        if (operation.equalsIgnoreCase("munge")) {
            munger.munge();
        } else {
            munger.clean();
        }

        log(operation + " complete in " + (System.currentTimeMillis() - start) + "ms.");
    }
}
