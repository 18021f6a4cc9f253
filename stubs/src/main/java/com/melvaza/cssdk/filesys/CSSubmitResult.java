/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public class CSSubmitResult {

    private final CSPathStatus[] mResult;

    public CSSubmitResult(CSPathStatus[] result) {
        mResult = result;
    }

    public CSPathStatus[] getResultOfSubmit() {
        return mResult;
    }
}
