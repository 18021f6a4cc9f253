/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;

import com.melvaza.cssdk.access.CSAuthorizationException;
import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSOverwriteFailedException;
import com.melvaza.cssdk.filesys.CSVPath;

/**
 * A file or folder of an area. Its side file keeps: creator, owner, modifier, modified (changed since the last
 * submit), revision, lock.owner, lock.comment, lock.area and ea.&lt;name&gt; (extended attributes).
 */
public abstract class FsFile extends FsNode implements CSFile {

    protected FsFile(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    protected FsFile(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    /** The same area-relative path in the staging area of the branch. */
    protected CSVPath stagingVPath() {
        return mVPath.getBranch().concat("STAGING").concat(mVPath.getAreaRelativePath().toString());
    }

    protected void checkNotLockedByOther() throws CSException {
        String owner = meta().getProperty("lock.owner");
        if (owner != null && !owner.equals(currentUser())) {
            throw new CSException(3, mVPath + " is locked by " + owner);
        }
    }

    /** Records that the current user changed the file. */
    protected void touched() {
        Properties meta = meta();
        meta.setProperty("modifier", currentUser());
        meta.setProperty("modified", "true");
        meta.putIfAbsent("creator", currentUser());
        Repository.storeMeta(mFile, meta);
    }

    @Override
    public CSArea getArea() throws CSException {
        CSNode area = (mVPath.getArea() == null) ? null : lookup(mVPath.getArea());
        return (area instanceof CSArea) ? (CSArea) area : null;
    }

    private CSUser user(String key) {
        String name = meta().getProperty(key);
        return (name == null) ? null : new CSUser(name);
    }

    @Override
    public CSUser getCreator() {
        return user("creator");
    }

    @Override
    public CSUser getOwner() {
        return (meta().getProperty("owner") != null) ? user("owner") : getCreator();
    }

    @Override
    public CSUser getLastModifier() {
        return user("modifier");
    }

    @Override
    public Date getAttributeModificationDate() {
        File meta = Repository.metaFile(mFile);
        return new Date(meta.exists() ? meta.lastModified() : mFile.lastModified());
    }

    @Override
    public Date getContentModificationDate() {
        return new Date(mFile.lastModified());
    }

    /** The same file in the staging area, or null. */
    @Override
    public CSFile getCorrespondingFile() throws CSException {
        return (mVPath.getAreaType() == 0) ? null : mClient.getFile(stagingVPath());
    }

    /** The revision of a revision id such as "/main/3"; this file for its own revision, else a kept copy, else null. */
    @Override
    public CSFile getFileRevision(String revisionId) throws CSException {
        int revision = Integer.parseInt(revisionId.substring(revisionId.lastIndexOf('/') + 1));
        if (revision == getRevisionNumber()) {
            return this;
        }
        File staged = Repository.file(stagingVPath());
        File kept = new File(staged.getParentFile(), ".csrev-" + revision + "-" + staged.getName());
        return kept.isFile() ? new FsSimpleFile(mClient, mVPath, kept) : null;
    }

    @Override
    public int getRevisionNumber() {
        return Integer.parseInt(meta().getProperty("revision", "0"));
    }

    @Override
    public boolean isLocked() {
        return meta().getProperty("lock.owner") != null;
    }

    @Override
    public CSUser getLockOwner() {
        return user("lock.owner");
    }

    @Override
    public String getLockComment() {
        return meta().getProperty("lock.comment");
    }

    @Override
    public CSVPath getLockAreaVPath() {
        String area = meta().getProperty("lock.area");
        return (area == null) ? null : new CSVPath(area);
    }

    @Override
    public void lock(String comment) throws CSException {
        checkNotLockedByOther();
        Properties meta = meta();
        meta.setProperty("lock.owner", currentUser());
        meta.setProperty("lock.comment", (comment == null) ? "" : comment);
        meta.setProperty("lock.area", String.valueOf(mVPath.getArea()));
        Repository.storeMeta(mFile, meta);
    }

    @Override
    public void unlock() throws CSException {
        if (isLocked() && !getLockOwner().getName().equals(currentUser()) && !mClient.getCurrentUser().isMaster()) {
            throw new CSException(3, mVPath + " is locked by " + getLockOwner().getName());
        }
        Properties meta = meta();
        meta.remove("lock.owner");
        meta.remove("lock.comment");
        meta.remove("lock.area");
        Repository.storeMeta(mFile, meta);
    }

    @Override
    public boolean isModified() {
        return Boolean.parseBoolean(meta().getProperty("modified"));
    }

    /** Master users may do anything; others what the operations of their roles name. */
    @Override
    public boolean isPermitted(CSOperation operation) throws CSException {
        CSUser user = mClient.getCurrentUser();
        if (user.isMaster()) {
            return true;
        }
        for (CSRole role : user.getRoles(null)) {
            for (CSOperation op : role.getOperations()) {
                if (op.equals(operation)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when the file was never submitted: the staging area does not have it. */
    @Override
    public boolean isPrivateToWorkarea() {
        return mVPath.getAreaType() == 1 && !Repository.file(stagingVPath()).exists();
    }

    @Override
    public boolean isWritable() throws CSException {
        String owner = meta().getProperty("lock.owner");
        return super.isWritable() && mVPath.getAreaType() == 1 && (owner == null || owner.equals(currentUser()));
    }

    /** A destination CSAreaRelativePath is taken in this file's area. */
    protected CSVPath destination(CSVPath destination) {
        return (destination instanceof CSAreaRelativePath) ? mVPath.getArea().concat(destination.toString()) : destination;
    }

    @Override
    public void copy(CSVPath destination, boolean overwrite) throws CSException {
        CSVPath target = destination(destination);
        File to = Repository.file(target);
        if (to.exists() && !overwrite) {
            throw new CSObjectAlreadyExistsException(4, "already exists", target);
        }
        String owner = Repository.meta(to).getProperty("lock.owner");
        if (owner != null && !owner.equals(currentUser())) {
            throw new CSOverwriteFailedException(9, target + " is locked by " + owner);
        }
        if (target.getAreaType() != 1) {
            throw new CSAuthorizationException(10, target + " is not in a workarea");
        }
        deleteTree(to);
        copyTree(mFile, to, currentUser());
    }

    /** A new name, or an area-relative path when it holds a slash. */
    @Override
    public void rename(String newName, boolean overwrite) throws CSException {
        CSVPath target = newName.contains("/") ? mVPath.getArea().concat(newName) : mVPath.getParentPath().concat(newName);
        File to = Repository.file(target);
        if (to.exists() && !overwrite) {
            throw new CSObjectAlreadyExistsException(4, "already exists", target);
        }
        checkNotLockedByOther();
        deleteTree(to);
        to.getParentFile().mkdirs();
        try {
            Files.move(mFile.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (Repository.metaFile(mFile).exists()) {
                Files.move(Repository.metaFile(mFile).toPath(), Repository.metaFile(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new CSException(e);
        }
        new FsSimpleFile(mClient, target, to).touched();
    }

    @Override
    public void delete() throws CSException {
        if (!mFile.exists()) {
            throw new CSObjectNotFoundException(5, "no such file " + mVPath);
        }
        checkNotLockedByOther();
        deleteTree(mFile);
    }

    /** Copies a file or folder with its side files; the copies are new (revision 0, unlocked, modified). */
    static void copyTree(File from, File to, String user) throws CSException {
        try {
            to.getParentFile().mkdirs();
            if (from.isDirectory()) {
                to.mkdirs();
                for (String name : Repository.childNames(from)) {
                    copyTree(new File(from, name), new File(to, name), user);
                }
            } else {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Properties meta = Repository.meta(from);
            for (String key : new String[] { "revision", "lock.owner", "lock.comment", "lock.area" }) {
                meta.remove(key);
            }
            meta.setProperty("modified", "true");
            meta.setProperty("modifier", user);
            Repository.storeMeta(to, meta);
        } catch (IOException e) {
            throw new CSException(e);
        }
    }

    /** Deletes a file or folder with its side files. */
    static void deleteTree(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteTree(child);
            }
        }
        file.delete();
        Repository.metaFile(file).delete();
    }
}
