package com.melvaza.livesite.common.cssdk.filesys;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIterator;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSortKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A container for the spider service. The spider allows a base {@link CSDir} to 
 * be recursively searched and processes files during the search. Processing is handled by an 
 * extension of the interface {@link SpiderProcessor}.
 */
public class Spider implements Runnable {
	private static final Log LOGGER = LogFactory.getLog(Spider.class);

	/** constant for file types to allow files and directories */
	public static final int FILES_AND_DIRECTORIES = 1 | 4; 
  
	/** A Java regular expression that matches all files (filename only). */
	public static final String DEFAULT_REGEX_ALL_FILES = ".*";	

	private CSSortKey[] mSortKeys = null;	
	private SpiderProcessor mProcessor = null;
	private CSClient mClient = null;
	private CSDir mBaseDirectory = null;
	// files only by default
	private int mFileTypes = 4;
	private String mFilenameRegex = null;

	/**
	 * No-args constructor for a Spider.  Minimally the {@link #setClient(CSClient)}, {@link #setProcessor(SpiderProcessor)}, and
	 * {@link #setBaseDirectory(CSDir)} must be called to set important properties before {@link #run()} is called.
	 */
	private Spider() {

		// default sort key
		setSortKeys(new CSSortKey[] {new CSSortKey(1, true)});
	}

	/**
	 * Constructs a Spider to a process the specified base directory using the given file types.
	 * 
	 * @param pClient
	 * @param pBaseDirectory
	 * @param pFileTypes
	 * @param pProcessor
	 */
	public Spider(CSClient pClient, CSDir pBaseDirectory, int pFileTypes, SpiderProcessor pProcessor) {
		// this() runs first so the default sort key is in place. It can still be replaced with
		// setSortKeys before run.
		this();
		setClient(pClient);
		setBaseDirectory(pBaseDirectory);
		setFileTypes(pFileTypes);
		setProcessor(pProcessor);
	}

	/**
	 * Constructs a spider as described above and with a way to filter the file processed.
	 * 
	 * @param pClient
	 * @param pBaseDirectory
	 * @param pFileTypes
	 * @param pFilenameRegex - optional java regular expression.  If null then ALL files are matches.
	 * @param pProcessor
	 */
	public Spider(CSClient pClient, CSDir pBaseDirectory, int pFileTypes, String pFilenameRegex, SpiderProcessor pProcessor) {
		this();
		setClient(pClient);
		setBaseDirectory(pBaseDirectory);
		setFileTypes(pFileTypes);
		// The setter turns a null regex into DEFAULT_REGEX_ALL_FILES, so this constructor always
		// lists with a name filter. Only the four-argument constructor leaves the regex null.
		setFilenameRegex(pFilenameRegex);
		setProcessor(pProcessor);
	}
	

	/**
	 * Begins execution of the spider; the client, processor and base directory
	 * need to be set before this call.
	 */
	public void run() {
        try {
        	// A CSException part way through stops the walk, is logged and is rethrown unchecked.
        	// Files the processor saw before it stay with the processor, and the caller can tell a
        	// partial walk from a complete one by the exception.
        	processDirectory(getBaseDirectory());
        } catch (CSException cse) {
            LOGGER.error("run: caught CSException while executing spider!",cse);
            throw new IllegalStateException("run: spider walk did not complete", cse);
        }
	}
    
	/**
	 * The helper that recurses the directories and files looking for needed matches.
	 * 
	 * @param pBaseDirectory
	 * @throws CSException
	 */
	protected void processDirectory(CSDir pBaseDirectory) throws CSException {
		// Make sure that we have been set up correctly
		SpiderProcessor processor = getProcessor();
		// With no processor nothing is listed. The error is logged once, because recursion never
		// starts.
		if (processor != null) {
			// Get an iterator over the contents of the directory
			int fileTypes = getFileTypes();
			
			// If filename regex is null then not filtering based on RegExp,
			// otherwise uses a RegExp to filter files.
			// Bit 1 is always added so subdirectories are returned for recursion.
			CSIterator files = null; 
			if (getFilenameRegex() == null) {
				// OR-ing in bit 1 makes subdirectories come back even when the caller left bit 1
				// out, so recursion always happens. Whether they are handed to the processor is
				// decided below from the unmodified mask.
				files = pBaseDirectory.getFiles((fileTypes | 1), getSortKeys(), 0 ,null, 0, -1);
			} else {
				files = pBaseDirectory.getFiles((fileTypes | 1), getSortKeys(), 1, getFilenameRegex(), 0, -1);
			}

			if (files != null) {
				// Loop through the results
				while (files.hasNext()) {
					CSFile currFile = (CSFile) files.next();
					int kind = currFile.getKind();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("processDirectory: processing file: " + currFile.getVPath().getPathNoServer());
					}
					// Process only if the kind is a directory (2) and the fileTypes
					// indicates that the directories should be processed or the kind is not a directory
					if ((kind == 2 && ((fileTypes | 1) == fileTypes)) ||
							(currFile.getKind() != 2)) {
						// Every non-directory entry is processed. A directory is processed only
						// when the caller's own mask has bit 1.
						processor.processFile(currFile, this);
					}
					
					// If the file encountered was a directory 
					// then recurse down to its contents
					if (kind == 2) {
						// Depth-first: a directory is handed to the processor before its contents.
						// Recursion runs on the calling thread with no depth limit, so stack use
						// grows with tree depth.
						processDirectory((CSDir) currFile);
					}
				}
			}
        } else {
            LOGGER.error("execute: missing or invalid SpiderProcessor -- execution failed!");
        }
	}

	
	/**
	 * Name of CSSortKey[] to set.
	 * 
	 * @param pSortKeys
	 */
	public void setSortKeys(CSSortKey[] pSortKeys) {
		// The array reference is kept as given and is reused for every directory listing.
		mSortKeys = pSortKeys;
	}
	
	/**
	 * The CSSortKey[] used when listing directory contents.
	 * 
	 * @return the CSSortKey[] used in this spider
	 */
	public CSSortKey[] getSortKeys() {
		return mSortKeys;
	}

	/**
	 * Name of SpiderProcessor to set.
	 * 
	 * @param pProcessor
	 */
	public void setProcessor(SpiderProcessor pProcessor) {
		mProcessor = pProcessor;
	}
	
	/**
	 * Name of SpiderProcessor to use in the this spider's processing.  
	 * Result are obtained by calling methods in the processor that depend on its type.
	 * 
	 * @return the processor used in this spider
	 */
	public SpiderProcessor getProcessor() {
		return mProcessor;
	}

	/**
	 * Name of CSClient to set.
	 * 
	 * @param pClient
	 */
	public void setClient(CSClient pClient) {
		mClient = pClient;
	}

	/**
	 * The CSClient used in this spider.
	 * 
	 * @return the client used in this spider
	 */
	public CSClient getClient() {
		return mClient;
	}
	
	/**
	 * The CSDir used to set the base directory.
	 * 
	 * @param pBaseDirectory
	 */
	public void setBaseDirectory(CSDir pBaseDirectory) {
		mBaseDirectory = pBaseDirectory;
	}

	/**
	 * The CSDir used as the base directory by this spider.
	 * 
	 * @return the base directory used in this spider
	 */
	public CSDir getBaseDirectory() {
		return mBaseDirectory;
	}
	
	/**
	 * Sets the file types mask.
	 * 
	 * @param pFileTypes
	 */
	public void setFileTypes(int pFileTypes) {
		mFileTypes = pFileTypes;
	}
	
	/**
	 * The file types mask used by this spider.
	 * 
	 * @return the file types mask
	 */
	public int getFileTypes() {
		return mFileTypes;
	}

	public void setFilenameRegex(String regex) {
		if (regex == null) {
			// Null maps to the match-all pattern, so after this setter runs getFilenameRegex never
			// returns null.
			mFilenameRegex = DEFAULT_REGEX_ALL_FILES;
		} else {
			mFilenameRegex = regex;
		}
	}
	
	public String getFilenameRegex() {
		// Null only when setFilenameRegex was never called, as with the four-argument constructor.
		// processDirectory then lists without a name filter.
		return mFilenameRegex;
	}
}
