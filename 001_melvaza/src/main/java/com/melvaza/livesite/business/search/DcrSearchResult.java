/*
 * Wraps one file found by a search. The constructor reads the file's modification date, DCR file
 * name, relative vpath and size once, so the getters make no further file calls. Results sort by
 * file name, comparing folder segments one at a time, and toString reports the cached values
 * together with the file's vpath.
 */
package com.melvaza.livesite.business.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.VPathHelper;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DcrSearchResult implements Comparable {

    protected final CSSimpleFile    mFile;

    protected final Date            mFileDate;

    protected final String          mFileName;

    protected final String          mFileRelativePath;

    protected final long            mFileSize;

    /* Constructor
     * ---------------------------------------------------------------------------------*/

    public DcrSearchResult(final CSSimpleFile file) throws CSException {
        // Any CSException from these reads is thrown from the constructor, so no partly filled
        // result is created.
        mFile = file;
        mFileDate = mFile.getContentModificationDate();
        mFileName = VPathHelper.getInstance().getDCRFileName(mFile.getVPath().toString());
        mFileRelativePath = VPathHelper.getInstance().getRelativeVPath(mFile.getVPath().toString());
        mFileSize = mFile.getSize();
    }

    /* Getters
     * ---------------------------------------------------------------------------------*/

    public CSSimpleFile getFile() {
        return mFile;
    }

    public Date getFileDate() {
        return mFileDate;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getFileRelativePath() {
        return mFileRelativePath;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /* Comparable
     * ---------------------------------------------------------------------------------*/

    @Override
    public int compareTo(final Object o) {
        // Against any object that is not a DcrSearchResult, this result always reports itself as
        // greater.
        if (o instanceof DcrSearchResult) {
            final DcrSearchResult other = (DcrSearchResult) o;
            return compareFileNames(mFileName, other.mFileName);
        } else {
            return 1;
        }
    }

    /**
     * Compares path segments in turn and recurses on the rest when the leading folders are equal.
     * A name that still contains a folder sorts after one that does not, so "b.xml" comes before
     * "a/x.xml", and "a/x.xml" comes before "b/a.xml".
     */
    protected static int compareFileNames(final String thisName, final String otherName) {
        final int thisSlash = thisName.indexOf("/");
        final int otherSlash = otherName.indexOf("/");

        if (thisSlash > -1) {
            if (otherSlash > -1) {
                // compare the sub-folders the same way
                String thisDir = thisName.substring(0, thisSlash);
                String otherDir = otherName.substring(0, otherSlash);

                int dirCompare = thisDir.compareTo(otherDir);
                if (dirCompare == 0) {
                    return compareFileNames(thisName.substring(thisSlash + 1), otherName.substring(otherSlash + 1));
                } else {
                    return dirCompare;
                }
            } else {
                return 1;
            }
        } else if (otherSlash > -1) {
            return -1;
        }

        return thisName.compareTo(otherName);
    }

    /* Object
     * ---------------------------------------------------------------------------------*/

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("mFile", mFile.getVPath()).append("mFileDate", mFileDate).append(
                "mFileName", mFileName).append("mFileRelativePath", mFileRelativePath).append("mFileSize", mFileSize)
                .toString();
    }

}
