package com.melvaza.livesite.common.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A SpiderProcessor {@link Spider} processor that gathers the vpaths of the files
 * found by a {@link Spider} operation. (Only the files found will be added to the set.)
 * Use getVpaths to retrieve the found file paths.
 */
public class SimpleFileVpathProcessor implements SpiderProcessor {
    protected final Log mLogger = LogFactory.getLog(getClass());

    private Set<String> mVpaths = null; // our set, initialized in the ctor

    /**
     * Creates the file vpath member Set, sets it to be an initially empty Set.
     */
    public SimpleFileVpathProcessor() {
        // synchronizedSet makes each add safe from several spider threads, and the set collapses
        // repeated vpaths.
        mVpaths = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Stores the vpaths of all CSSimpleFile files in the set of vpaths to be returned later
     * by this processor. Additional files can be stored by subclasses overriding this method.
     * 
     * @throws CSException
     *             Any CSSDK errors that occur will be rethrown to the Spider
     *             that called this processor.
     * @see com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor#processFile(com.melvaza.cssdk.filesys.CSFile,Spider)
     */
    public void processFile(CSFile pFile, Spider pSpider) throws CSException {
        // kind 1: simple file
        if (pFile.getKind() == 1) {
            // The full vpath string is stored, so the same file name in two folders gives two
            // entries.
            mVpaths.add(pFile.getVPath().toString());
        }
    }

    /**
     * Returns the processor's set of file vpaths. If used by multiple threads the caller should synchronize access.
     * 
     * @return A Set of vpaths stored in the processor during its
     * execution. 
     */
    public Set<String> getVpaths() {
        // This is the live set, not a copy. Per Collections.synchronizedSet, iterating it needs a
        // synchronized block on the returned set, and a running spider may still be adding to it.
        return mVpaths;
    }

}
