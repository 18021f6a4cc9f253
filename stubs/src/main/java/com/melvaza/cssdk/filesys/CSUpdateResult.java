/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public class CSUpdateResult {

    private final CSFileCmpResult[] mResult;

    public CSUpdateResult(CSFileCmpResult[] result) {
        mResult = result;
    }

    public CSFileCmpResult[] getResultOfUpdate() {
        return mResult;
    }
}
