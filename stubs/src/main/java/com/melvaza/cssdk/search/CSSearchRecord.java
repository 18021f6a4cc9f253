/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.filesys.CSSimpleFile;

public class CSSearchRecord {

    private final CSSimpleFile mFile;

    public CSSearchRecord(CSSimpleFile file) {
        mFile = file;
    }

    public CSSimpleFile getFile() {
        return mFile;
    }
}
