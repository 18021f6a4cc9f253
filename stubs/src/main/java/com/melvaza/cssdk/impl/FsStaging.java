/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSStaging;
import com.melvaza.cssdk.filesys.CSVPath;

/** The staging area of a branch: what the workareas submitted. */
public class FsStaging extends FsArea implements CSStaging {

    public FsStaging(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 12;
    }

    @Override
    public boolean isWritable() throws CSException {
        return false;
    }
}
