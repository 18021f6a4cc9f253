package com.melvaza.livesite.iw.tools;

import org.apache.tools.ant.taskdefs.MatchingTask;

/**
 * Abstract class to move the redundant methods from the Ant adapter classes
 * to this place.
 */
public abstract class AbstractMungerTask extends MatchingTask {

    //-------------------------------------------------------------------------
    // constants
    
    /**
     * Constant string to designate the munge operation.
     */
    public static final String MUNGE_OPERATION = "munge";
    /**
     * Constant string to designate the clean operation.
     */
    public static final String CLEAN_OPERATION = "clean";

    //-------------------------------------------------------------------------
    // members
    
    /**
     * The file path to operate on.
     */
    private String mTargetFilePath;
    /**
     * The operation to perform.
     */
    private String mOperation;

    //-------------------------------------------------------------------------
    // ANT PROPERTIES
    
    /**
     * The file to perform the operation on.
     * @return the file path
     */
    public String getTargetFilePath() {
        return mTargetFilePath;
    }
    
    /**
     * The file to perform the operation on.
     * Sets the file path to use.
     * @param targetString
     *   the file path
     */
    public void setTargetFilePath(String targetString) {
        // Ant sets this from the targetFilePath attribute; it stays null when the attribute is
        // absent, and both subclasses pass it straight into a File.
        mTargetFilePath = targetString;
    }
    
    /**
     * The operation to perform.
     * @return the operation
     */
    public String getOperation() {
        return mOperation;
    }

    /**
     * The operation to perform.
     * Sets the operation to perform.
     * @param operation
     *  the operation
     */
    public void setOperation(String operation) {
        // Left null when unset. Both subclasses treat null or blank as munge, and any other value
        // that does not equal munge, ignoring case, as clean.
        mOperation = operation;
    }

}
