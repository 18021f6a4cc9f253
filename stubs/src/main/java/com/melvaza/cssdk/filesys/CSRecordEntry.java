/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public class CSRecordEntry {

    private final CSFile mFile;

    public CSRecordEntry(CSFile file) {
        mFile = file;
    }

    public CSFile getFile() {
        return mFile;
    }
}
