/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSIllegalOpException;
import com.melvaza.cssdk.filesys.CSEdition;
import com.melvaza.cssdk.filesys.CSVPath;

/** An edition of a branch: a copy of the staging area made by the person who runs it (EDITION/&lt;name&gt;). */
public class FsEdition extends FsArea implements CSEdition {

    public FsEdition(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 11;
    }

    @Override
    public boolean isWritable() throws CSException {
        return false;
    }

    /** The last edition of a branch stays (error 2019). */
    @Override
    public void delete(boolean force) throws CSException {
        if (Repository.childNames(mFile.getParentFile()).size() <= 1) {
            throw new CSIllegalOpException(2019, mVPath + " is the last edition of its branch");
        }
        FsFile.deleteTree(mFile);
    }
}
