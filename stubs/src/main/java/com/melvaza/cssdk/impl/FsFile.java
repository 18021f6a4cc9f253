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
 * submit), revision and ea.&lt;name&gt; (extended attributes). Locks hold for the whole branch: the branch folder's
 * .cs-locks.properties maps an area-relative path to owner, area vpath and comment (tab separated).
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

    private static File lockFile(CSVPath vpath) {
        return new File(Repository.file(vpath.getBranch()), ".cs-locks.properties");
    }

    /** Owner, area vpath and comment of the lock on the path in its branch, or null. */
    static String[] lockOf(CSVPath vpath) {
        if (vpath.getAreaRelativePath() == null) {
            return null;
        }
        String lock = Repository.load(lockFile(vpath)).getProperty(vpath.getAreaRelativePath().toString());
        return (lock == null) ? null : lock.split("\t", 3);
    }

    /** Sets (owner not null) or removes the lock on the path in its branch. */
    static synchronized void setLock(CSVPath vpath, String owner, String comment) {
        Properties locks = Repository.load(lockFile(vpath));
        if (owner == null) {
            locks.remove(vpath.getAreaRelativePath().toString());
        } else {
            locks.setProperty(vpath.getAreaRelativePath().toString(), owner + "\t" + vpath.getArea() + "\t" + comment);
        }
        Repository.store(lockFile(vpath), locks);
    }

    protected void checkNotLockedByOther() throws CSException {
        String[] lock = lockOf(mVPath);
        if (lock != null && !lock[0].equals(currentUser())) {
            throw new CSException(3, mVPath + " is locked by " + lock[0]);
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

    /**
     * The revision of a revision id such as "/main/3": the copy kept when it was submitted, else this file when it is
     * that revision unchanged, else null.
     */
    @Override
    public CSFile getFileRevision(String revisionId) throws CSException {
        int revision = Integer.parseInt(revisionId.substring(revisionId.lastIndexOf('/') + 1));
        File staged = Repository.file(stagingVPath());
        File kept = new File(staged.getParentFile(), ".csrev-" + revision + "-" + staged.getName());
        if (kept.isFile()) {
            return new FsSimpleFile(mClient, mVPath, kept);
        }
        return (revision == getRevisionNumber() && !isModified()) ? this : null;
    }

    @Override
    public int getRevisionNumber() {
        return Integer.parseInt(meta().getProperty("revision", "0"));
    }

    @Override
    public boolean isLocked() {
        return lockOf(mVPath) != null;
    }

    @Override
    public CSUser getLockOwner() {
        String[] lock = lockOf(mVPath);
        return (lock == null) ? null : new CSUser(lock[0]);
    }

    @Override
    public String getLockComment() {
        String[] lock = lockOf(mVPath);
        return (lock == null) ? null : lock[2];
    }

    @Override
    public CSVPath getLockAreaVPath() {
        String[] lock = lockOf(mVPath);
        return (lock == null) ? null : new CSVPath(lock[1]);
    }

    /** Locks the path for the whole branch, in this file's area. */
    @Override
    public void lock(String comment) throws CSException {
        checkNotLockedByOther();
        setLock(mVPath, currentUser(), (comment == null) ? "" : comment);
    }

    /** The lock owner or a master user may unlock. */
    @Override
    public void unlock() throws CSException {
        if (isLocked() && !getLockOwner().getName().equals(currentUser()) && !mClient.getCurrentUser().isMaster()) {
            throw new CSException(3, mVPath + " is locked by " + getLockOwner().getName());
        }
        setLock(mVPath, null, null);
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
        String[] lock = lockOf(mVPath);
        return super.isWritable() && mVPath.getAreaType() == 1 && (lock == null || lock[0].equals(currentUser()));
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
        String[] lock = to.exists() ? lockOf(target) : null;
        if (lock != null && !lock[0].equals(currentUser())) {
            throw new CSOverwriteFailedException(9, target + " is locked by " + lock[0]);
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
        String[] lock = lockOf(mVPath);
        if (lock != null) {
            setLock(mVPath, null, null);
            setLock(target, lock[0], lock[2]);
        }
    }

    @Override
    public void delete() throws CSException {
        if (!mFile.exists()) {
            throw new CSObjectNotFoundException(5, "no such file " + mVPath);
        }
        checkNotLockedByOther();
        deleteTree(mFile);
        if (isLocked()) {
            setLock(mVPath, null, null);
        }
    }

    /** Copies a file or folder with its side files; the copies are new (revision 0, modified). */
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
            meta.remove("revision");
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
