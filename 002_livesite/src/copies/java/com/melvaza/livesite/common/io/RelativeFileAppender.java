package com.melvaza.livesite.common.io;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

/**
 * Extends DailyRollingFileAppender to use a file location relative to
 * a root directory specified in a system property. The root path is specified
 * in a system property and the file name appended to it.
 */
public class RelativeFileAppender extends DailyRollingFileAppender {

    /**
     * Property name to store the root directory of the path in.
     */
    private static final String PATH_ROOT_KEY =
        "com.melvaza.livesite.fileappender.root";

    /**
     * Empty Ctor.
     */
    public RelativeFileAppender() {}

    /**
     * Initialization Ctor.
     * @param layout the log output layout.
     * @param filename the relative file name.
     * @param datePattern the date pattern used to name the rolled log files.
     * @throws IOException on IO error.
     */
    public RelativeFileAppender (Layout layout, String filename, String datePattern) throws IOException {
        // The relative name is resolved, and the file created, before the parent constructor opens
        // it.
        super (layout, getAbsoluteFileName (filename), datePattern);
    }

    /**
     * {@inheritDoc}
     */
    public void setFile (String file) {
        try {
            // log4j configuration calls this setter. The name is resolved against the root first,
            // and the checked IOException is wrapped because this override can't declare it.
            super.setFile (getAbsoluteFileName(file));
        }
        catch (IOException e) {
            throw new RuntimeException("failed to set file " + file , e);
        }
    }

    /**
     * Gets the absolute file path/name that the log output goes to.
     * @param name of the relative file name, assumed to be relative to the system property
     *  property com.melvaza.livesite.fileappender.root
     * @return String absolute file name and path.
     * @throws IOException if the log file can't be created.
     */
    private static String getAbsoluteFileName(String name) throws IOException {
        boolean debug = Boolean.getBoolean("log4j.debug");
        // The root comes from the system property, then user.home, then the current directory.
        String root = System.getProperty(PATH_ROOT_KEY, null);
        if (root == null) {
            System.err.println(PATH_ROOT_KEY+" System property not set trying user.home");
            System.err.println("See Livesite Runtime documentation for correct logging configuration.");
            root = System.getProperty("user.home", null);
            if (root == null) {
                System.err.println("user.home System property not set defaulting to current directory");
                root = ".";
            }
        }
        File f = new File(root,name);
        if (debug) {
            System.out.println("log4j:"+RelativeFileAppender.class.getName()+": "+ PATH_ROOT_KEY+"="+root);
        }

        // The log directory and file are created up front, and a failure raises a RuntimeException
        // rather than an IOException.
        if(!f.getParentFile().exists()){
            if((!f.getParentFile().mkdirs())){
                throw new RuntimeException("Can't create log directory "+f.getParentFile().getAbsolutePath() );
            }
        }
        if(!f.exists()){
            if((!f.createNewFile())){
                throw new RuntimeException("Can't create log file "+f.getAbsolutePath() );
            }
        }
        // Checking writability here makes a read-only log location fail when the appender is
        // configured.
        if(!f.canWrite()){
            throw new RuntimeException("Can't write to log file "+f.getAbsolutePath());
        }
        System.out.println("Logging to the following file :"+f.getAbsolutePath());
        return f.getAbsolutePath();
    }
}
