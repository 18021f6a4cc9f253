package com.melvaza.livesite.business.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Abstraction layer of data returned in search results.
 *
 */
public class DcrSearchResult implements Comparable {
    /** Data and access to data file returned in search results. */
    protected final CSSimpleFile mFile;

    /** Contains Date for the content modification. */
    protected final Date mFileDate;

    /** Contains the name of the DCR file. */
    protected final String mFileName;

    /** Contains the relative path of the DCR file. */
    protected final String mFileRelativePath;

    /** Contains the size of the DCR file. */
    protected final long mFileSize;

	 /**
	  * Wraps the CSSDK file in an abstracted result.
	  * Copies information from CSSDK file.
	  * @param file  contains data and access to data file returned in search results
	  * @throws CSException if there is a problem communicating with the repository
	 */
	public DcrSearchResult(final CSSimpleFile file) throws CSException {
		mFile = file;
		// Values are read once here, so the getters never call the repository again; a CSException
		// from the file is thrown from the constructor.
		mFileDate = mFile.getContentModificationDate();
		mFileName = VPathHelper.getInstance().getDCRFileName(mFile.getVPath().toString());
		mFileRelativePath = VPathHelper.getInstance().getRelativeVPath(mFile.getVPath().toString());
		mFileSize = mFile.getSize();
	}

	/**
	 * Gets the wrapped file which contains data and access to data file returned in search results.
	 * @return  the wrapped file which contains data and access to data file returned in search results
	 */
    public CSSimpleFile getFile() {
        return mFile;
    }

    /**
	 * Gets the the Date for the content modification.
	 * @return  the the Date for the content modification
	 */
    public Date getFileDate() {
        return mFileDate;
    }

    /**
	 * Gets the the name of the DCR file.
	 * @return  the the name of the DCR file
	 */
    public String getFileName() {
        return mFileName;
    }

    /**
	 * Gets the the relative path of the DCR file.
	 * @return  the the relative path of the DCR file
	 */
    public String getFileRelativePath() {
        return mFileRelativePath;
    }

	 /**
	  * Gets the size of the DCR file.
	  * @return  the size of the DCR file
	  */
    public long getFileSize() {
        return mFileSize;
    }

   /**
     * Compares filenames of this object with filenames of the passed object.
     * @param pEntry  the object to compare with
     * @return  negative, zero or positive as this object is less than, equal to, or greater than the passed object
     */
    public int compareTo(final Object pEntry) {
    	// Orders by DCR file name only. Any object that is not a DcrSearchResult makes this return
    	// 1.
    	if (pEntry instanceof DcrSearchResult) {
    		DcrSearchResult other = (DcrSearchResult)pEntry;
    		return compareFileNames(mFileName, other.mFileName);
    	}
    	else {
    		return 1;
    	}
    }

    /**
     * Performs recursive string comparison on directories and file name.
     * @param pThisName  one file name to compare
     * @param pOtherName  other file name to compare
     * @return  negative, zero or positive as the first name is less than, equal to, or greater than the other
     */
	protected static int compareFileNames(final String pThisName, final String pOtherName) {
		// Names compare one path segment at a time. "a/x" against "a/y" recurses to "x" against
		// "y", while "a/z" against "b" gives 1, because at any level a name with a directory sorts
		// after a plain file name.
		int thisSlash = pThisName.indexOf("/");
		int otherSlash = pOtherName.indexOf("/");
		if (thisSlash > -1) {  // has directories
			if (otherSlash > -1) {  // both have directories
				String thisDir = pThisName.substring(0, thisSlash);
				String otherDir = pOtherName.substring(0, otherSlash);
				int dirCompare = thisDir.compareTo(otherDir);
				if (dirCompare == 0) {
					return DcrSearchResult.compareFileNames(pThisName.substring(thisSlash + 1), pOtherName.substring(otherSlash + 1));  // same directory
				}
				else {
					return dirCompare;
				}
			}
			else {  // other has no dir
				return 1;
			}
		}
		else {
			if (otherSlash > -1) {  // this has no dir
				return -1;
			}
			else {  // neither have directories
				// At the last segment plain String ordering applies, which is case-sensitive.
				return pThisName.compareTo(pOtherName);
			}
		}
	}
	
	 /**
	  * Provides a string representation of the search result.
	  * @return  the string representation of the search result
	  */
    public String toString() {
        // Reads the path from the file on each call rather than using the stored values.
        return new ToStringBuilder(this)
      	  .append("mFile", mFile.getVPath())
            .append("mFileDate", mFileDate)
            .append("mFileName", mFileName)
            .append("mFileRelativePath", mFileRelativePath)
            .append("mFileSize", mFileSize)
            .toString();
    }
}
