/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

import java.util.List;

import com.melvaza.cssdk.filesys.CSFile;

/** The files a related-assets query found. */
public class CSQueryResult {

    private final List<CSFile> mFiles;

    public CSQueryResult(List<CSFile> files) {
        mFiles = files;
    }

    public List<CSFile> getFiles() {
        return mFiles;
    }
}
