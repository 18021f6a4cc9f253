/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSHole;
import com.melvaza.cssdk.filesys.CSVPath;

/** What a workarea shows where a file or folder of the staging area was deleted; submitting it deletes the staged one. */
public class FsHole extends FsSimpleFile implements CSHole {

    public FsHole(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    public int getPreviousKind() {
        return Repository.file(stagingVPath()).isDirectory() ? 2 : 1;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public boolean isModified() {
        return true;
    }
}
