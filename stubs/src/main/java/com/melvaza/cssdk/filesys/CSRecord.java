/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** The files a workarea operation touched. */
public class CSRecord {

    private final CSRecordEntry[] mEntries;

    public CSRecord(CSRecordEntry[] entries) {
        mEntries = entries;
    }

    public CSRecordEntry[] getRecordEntries() {
        return mEntries;
    }
}
