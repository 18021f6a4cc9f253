/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

public class CSFileStatus {

    private final CSFile mFile;

    public CSFileStatus(CSFile file) {
        mFile = file;
    }

    public CSFile getFile() {
        return mFile;
    }
}
