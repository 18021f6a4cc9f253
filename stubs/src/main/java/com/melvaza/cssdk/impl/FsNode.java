/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

/** A node of the content server: a folder or file under the root folder (see Repository). */
public abstract class FsNode extends FsAssociatable implements CSNode {

    protected final CSVPath mVPath;
    protected final File mFile;

    protected FsNode(CSClient client, CSVPath vpath) {
        this(client, vpath, Repository.file(vpath));
    }

    protected FsNode(CSClient client, CSVPath vpath, File file) {
        super(client);
        mVPath = vpath.getPathNoServer();
        mFile = file;
    }

    @Override
    public abstract int getKind();

    public File getFile() {
        return mFile;
    }

    protected Properties meta() {
        return Repository.meta(mFile);
    }

    protected void setMeta(String key, String value) {
        Properties meta = meta();
        if (value == null) {
            meta.remove(key);
        } else {
            meta.setProperty(key, value);
        }
        Repository.storeMeta(mFile, meta);
    }

    protected CSNode lookup(CSVPath vpath) throws CSException {
        return mClient.getRoot().lookupByVPath(vpath);
    }

    protected String currentUser() {
        return mClient.getCurrentUser().getName();
    }

    @Override
    public String getUAI() {
        return mVPath.toString();
    }

    @Override
    public CSVPath getVPath() {
        return mVPath;
    }

    @Override
    public String getName() {
        return mVPath.getName();
    }

    @Override
    public CSNode getParent() throws CSException {
        return (mVPath.getParentPath() == null) ? null : lookup(mVPath.getParentPath());
    }

    @Override
    public CSNode[] getChildren() throws CSException {
        return new CSNode[0];
    }

    /** With recursive, the associations of the nodes below are added. */
    @Override
    public CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly, boolean recursive)
            throws CSException {
        List<CSAssociation> result = new ArrayList<CSAssociation>(java.util.Arrays.asList(getChildAssociations(type, includeInvalid,
                versionSpecificOnly)));
        if (recursive) {
            for (CSNode child : getChildren()) {
                result.addAll(java.util.Arrays.asList(child.getChildAssociations(type, includeInvalid, versionSpecificOnly, true)));
            }
        }
        return result.toArray(new CSAssociation[0]);
    }

    /** Nodes of the administration store (iwadmin) hold configuration. */
    @Override
    public boolean isInConfigBranch() {
        return "iwadmin".equals(mVPath.getStoreName());
    }

    @Override
    public boolean isReadable() throws CSException {
        return mFile.canRead();
    }

    @Override
    public boolean isWritable() throws CSException {
        return mFile.canWrite();
    }

    @Override
    public boolean isValid() {
        return mFile.exists();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FsNode) && o.getClass() == getClass() && ((FsNode) o).mVPath.equals(mVPath);
    }

    @Override
    public int hashCode() {
        return mVPath.hashCode();
    }

    @Override
    public String toString() {
        return mVPath.toString();
    }
}
