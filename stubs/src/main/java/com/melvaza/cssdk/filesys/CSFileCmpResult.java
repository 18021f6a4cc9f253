/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** One file of a workarea update: conflict when the workarea copy was modified and differs from the source. */
public class CSFileCmpResult {

    private final CSAreaRelativePath mPath;
    private final boolean mConflict;

    public CSFileCmpResult(CSAreaRelativePath path, boolean conflict) {
        mPath = path;
        mConflict = conflict;
    }

    public CSAreaRelativePath getAreaRelativePath() {
        return mPath;
    }

    public boolean isConflict() {
        return mConflict;
    }
}
