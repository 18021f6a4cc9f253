/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSFileCmpResult;
import com.melvaza.cssdk.filesys.CSPathCommentPair;
import com.melvaza.cssdk.filesys.CSPathStatus;
import com.melvaza.cssdk.filesys.CSSubmitResult;
import com.melvaza.cssdk.filesys.CSUpdateResult;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;

/** A user's workarea of a branch (WORKAREA/&lt;name&gt;). */
public class FsWorkarea extends FsArea implements CSWorkarea {

    public FsWorkarea(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 10;
    }

    @Override
    public CSDir createDirectory(CSAreaRelativePath path) throws CSException {
        File dir = Repository.file(mVPath.concat(path.toString()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CSException(6, "cannot make " + mVPath.concat(path.toString()));
        }
        return new FsDir(mClient, mVPath.concat(path.toString()));
    }

    /**
     * Copies the files (of a folder, the changed ones) to the staging area with their attributes (a hole deletes the
     * staged file), raises their revision, keeps the staged revision beside it, clears their modified mark and
     * releases their locks.
     * Status 0 for each path submitted, 1 for a path that names nothing.
     */
    @Override
    public CSSubmitResult submitDirect(String comment, String info, CSPathCommentPair[] files, int flags) throws CSException {
        List<CSPathStatus> result = new ArrayList<CSPathStatus>();
        for (CSPathCommentPair pair : files) {
            CSAreaRelativePath path = pair.getAreaRelativePath();
            CSFile file = getFile(path);
            if (file == null) {
                result.add(new CSPathStatus(path, 1, 0, "no such file"));
                continue;
            }
            submit((FsFile) file, (pair.getComment() == null) ? comment : pair.getComment());
            result.add(new CSPathStatus(path, 0, 0, "submitted"));
        }
        return new CSSubmitResult(result.toArray(new CSPathStatus[0]));
    }

    private void submit(FsFile file, String comment) throws CSException {
        File staged = Repository.file(file.stagingVPath());
        if (file instanceof FsHole) {
            FsFile.deleteTree(staged);
            return;
        }
        if (file instanceof FsDir) {
            staged.mkdirs();
            for (CSFile child : ((FsDir) file).children()) {
                if (child instanceof FsDir || child.isModified()) {
                    submit((FsFile) child, comment);
                }
            }
        } else {
            int revision = Integer.parseInt(Repository.meta(staged).getProperty("revision", "0")) + 1;
            File kept = new File(staged.getParentFile(), ".csrev-" + revision + "-" + staged.getName());
            FsFile.copyTree(file.getFile(), staged, currentUser());
            FsFile.copyTree(file.getFile(), kept, currentUser());
            for (File f : new File[] { staged, kept }) {
                java.util.Properties meta = Repository.meta(f);
                meta.setProperty("revision", Integer.toString(revision));
                meta.setProperty("submitComment", (comment == null) ? "" : comment);
                meta.remove("modified");
                Repository.storeMeta(f, meta);
            }
            file.setMeta("revision", Integer.toString(revision));
        }
        file.setMeta("modified", null);
        if (file.isLocked()) {
            FsFile.setLock(file.getVPath(), null, null);
        }
    }

    /**
     * Copies the files from another area. A file modified here is a conflict and is left alone unless flags is
     * non-zero (overwrite).
     */
    @Override
    public CSUpdateResult update(CSAreaRelativePath[] paths, CSArea source, int flags) throws CSException {
        List<CSFileCmpResult> result = new ArrayList<CSFileCmpResult>();
        for (CSAreaRelativePath path : paths) {
            CSFile from = source.getFile(path);
            CSFile to = getFile(path);
            boolean conflict = to != null && to.isModified() && !(to instanceof FsHole);
            if (from != null && !(from instanceof FsHole) && (!conflict || flags != 0)) {
                File target = Repository.file(mVPath.concat(path.toString()));
                FsFile.deleteTree(target);
                FsFile.copyTree(((FsNode) from).getFile(), target, currentUser());
                FsSimpleFile copy = new FsSimpleFile(mClient, mVPath.concat(path.toString()));
                copy.setMeta("revision", Integer.toString(from.getRevisionNumber()));
                copy.setMeta("modified", null);
            }
            result.add(new CSFileCmpResult(path, conflict));
        }
        return new CSUpdateResult(result.toArray(new CSFileCmpResult[0]));
    }

    @Override
    public boolean isWritable() throws CSException {
        return mFile.canWrite();
    }

    @Override
    public void delete() throws CSException {
        FsFile.deleteTree(mFile);
    }
}
