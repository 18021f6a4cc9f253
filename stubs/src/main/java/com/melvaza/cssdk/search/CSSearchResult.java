/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

public class CSSearchResult {

    private final CSSearchRecord[] mRecords;

    public CSSearchResult(CSSearchRecord[] records) {
        mRecords = records;
    }

    public CSSearchRecord[] getRecords() {
        return mRecords;
    }
}
