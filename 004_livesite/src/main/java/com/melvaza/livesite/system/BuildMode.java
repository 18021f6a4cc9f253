package com.melvaza.livesite.system;

public class BuildMode
{

    // Only holds build-wide flags; not meant to be instantiated from outside the package.
    protected BuildMode() {}


    /**
     * Compile-time constant: code guarded by it is inlined or dropped by javac, so changing it
     * takes a rebuild of every class that reads it.
     */
    public static final boolean ENABLE_LICENSE_CHECKS = true;



    /**
     *
     * test files are only for testing
     * so they should not be written in production mode
     */
    public static final boolean WRITE_TEST_FILES = false;

    /**
     * Write test information to standard out.
     *
     * !!! must be set to false for Production Code !!!
     */
    public static final boolean TEST_STDOUT = false;
}
