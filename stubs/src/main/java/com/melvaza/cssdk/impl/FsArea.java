/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.util.Date;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

/** A workarea, the staging area or an edition of a branch. Its side file keeps creator, owner, group, description, private. */
public abstract class FsArea extends FsNode implements CSArea {

    protected FsArea(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public CSBranch getBranch() throws CSException {
        return (CSBranch) lookup(mVPath.getBranch());
    }

    @Override
    public CSDir getRootDir() {
        return new FsDir(mClient, mVPath);
    }

    @Override
    public CSNode[] getChildren() throws CSException {
        return getRootDir().getChildren();
    }

    @Override
    public CSFile getFile(CSAreaRelativePath path) throws CSException {
        return mClient.getFile(mVPath.concat(path.toString()));
    }

    @Override
    public CSFile[] getFiles(CSAreaRelativePath[] paths) throws CSException {
        CSFile[] files = new CSFile[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = getFile(paths[i]);
        }
        return files;
    }

    @Override
    public Date getCreationDate() {
        return new Date(Long.parseLong(meta().getProperty("created", Long.toString(mFile.lastModified()))));
    }

    @Override
    public CSUser getCreator() {
        return (meta().getProperty("creator") == null) ? null : new CSUser(meta().getProperty("creator"));
    }

    @Override
    public CSUser getOwner() {
        return (meta().getProperty("owner") == null) ? getCreator() : new CSUser(meta().getProperty("owner"));
    }

    @Override
    public CSGroup getGroup() {
        return (meta().getProperty("group") == null) ? null : new CSGroup(meta().getProperty("group"));
    }

    @Override
    public String getDescription() {
        return meta().getProperty("description");
    }

    @Override
    public void setDescription(String description) throws CSException {
        setMeta("description", description);
    }

    @Override
    public boolean isPrivate() {
        return Boolean.parseBoolean(meta().getProperty("private"));
    }

    @Override
    public String getName() {
        return mVPath.getAreaName();
    }
}
