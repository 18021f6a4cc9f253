package com.melvaza.livesite.common.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A SpiderProcessor {@link Spider} implementation that stores the files in a
 * simple list for later retrieval. ProcessFile(), if not overridden, will add
 * any files of type {@link CSSimpleFile} to the processor's list of files to
 * return using getFiles(). By default duplicates are allowed, unless addFile
 * is called with its boolean ignoreDupes flag set to false.
 */
public class SimpleFileProcessor implements SpiderProcessor {
    protected final Log mLogger = LogFactory.getLog(getClass());
	/**
	 * A raw list kept in the order the spider visits files, which getFiles preserves. Writers lock
	 * on the list itself.
	 */
	private List mFiles = null; // our file list, initialized in the ctor
	
	/**
	 * Creates the files member list, sets it to be an initially empty list.
	 */
	public SimpleFileProcessor() {
		mFiles = new ArrayList();		
	}

	/**
	 * Stores all CSSimpleFile files in the list of files to be returned later
	 * by this processor. A file already in the list is not added again.
	 * Additional files can be stored by subclasses overriding this method.
	 * 
	 * @throws CSException
	 *             Any CSSDK errors that occur will be rethrown to the Spider
	 *             that called this processor.
	 * @see com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor#processFile(com.melvaza.cssdk.filesys.CSFile,Spider)
	 */
	public void processFile(CSFile pFile, Spider pSpider) throws CSException {
		// kind 1: simple file
		if (pFile.getKind() == 1) {
			// Passing false turns the duplicate check on, so a file reached twice in one walk is
			// stored once and a warning is logged.
			addFile((CSSimpleFile) pFile, false);
		}
	}

	/** 
	 * Returns the processor's list of files. Synchronized.
	 * 
	 * @return A CSSimpleFile[] of files stored in the processor during its
	 * execution.
	 */
	public synchronized CSSimpleFile[] getFiles() {
		// Returns a new array rather than the list. The zero-length argument only fixes the
		// element type, so an empty list gives an empty array, never null.
		synchronized (mFiles) {
			return (CSSimpleFile[]) mFiles.toArray(new CSSimpleFile[0]);
		}
	}
	
	/**
	 * Adds a CSSimpleFile to this processor's list of files to return,
	 * possibly duplicating a file already in the list. Calls
	 * addFile(pFile, true).
	 * 
	 * @param pFile
	 *            The CSSimpleFile to add to the list of files this processor
	 *            will return using getFiles().
	 */
	public void addFile(CSSimpleFile pFile) throws CSException {
		// The flag reads inverted: true skips the duplicate check, so the same file may be stored
		// more than once.
		addFile(pFile, true);
	}
	
	/**
	 * Adds a CSSimpleFile to this processor's list of files to return.
	 * 
	 * @param pFile
	 *            The CSSimpleFile to add to the list of files this processor
	 *            will return using getFiles().
	 * @param pIgnoreDupes
	 *            If false, only files not already in the list are added.
	 */
	public void addFile(CSSimpleFile pFile, boolean pIgnoreDupes) {
		// List.contains uses CSSimpleFile.equals and scans linearly, so adding n files this way
		// costs on the order of n squared comparisons.
		if (!pIgnoreDupes) {
            boolean found = false;
			synchronized (mFiles) {
				if (!mFiles.contains(pFile)) {
					mFiles.add(pFile);
                } else {
                    found = true;
                }
			}
            // The warning is logged after the lock is released, so logging does not hold up other
            // writers.
            if (found) mLogger.warn("addFile: attemped to add file that was already in the list with ignoreDupes = false.");
		} else {
			synchronized (mFiles) {
				mFiles.add(pFile);
			}
		}
	}

	/**
	 * A null argument is rejected with CSException code 1 instead of returning false.
	 */
	public boolean containsFile(CSSimpleFile pFile) throws CSException {
		boolean contains = false;		
		if (pFile != null) {
			synchronized (mFiles) {
				contains = mFiles.contains(pFile);
			}
			return contains;
		} else {
			throw new CSException(1, "Missing or invalid parameters passed to method!");			
		}
	}
}
