/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

import java.util.Date;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSRoleManager;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSExternalAsset;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSVpathAssociatable;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.cssdk.impl.FsAsset;
import com.melvaza.cssdk.impl.FsRoot;
import com.melvaza.cssdk.impl.Repository;
import com.melvaza.cssdk.search.CSSearchEngine;
import com.melvaza.cssdk.transform.impl.GenerateOutputManager;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflowEngine;

/** A user's session with the content server (see CSFactory). */
public class CSClient {

    private final CSUser mUser;
    private final CSContext mContext;

    public CSClient(CSUser user, CSContext context) {
        mUser = user;
        mContext = context;
    }

    public CSContext getContext() {
        return mContext;
    }

    public CSUser getCurrentUser() {
        return mUser;
    }

    public Date getExpirationDate() {
        return mContext.getExpirationDate();
    }

    /** True while the session is open and not expired. */
    public boolean isValid() {
        return mUser.getName().equals(Repository.sessionUser(mContext.getSessionString()))
                && mContext.getExpirationDate().after(new Date());
    }

    public void endSession() {
        Repository.endSession(mContext.getSessionString());
    }

    public CSRoot getRoot() {
        return new FsRoot(this);
    }

    /** The node at the vpath, or null; an area's vpath gives the area's root directory. */
    public CSFile getFile(CSVPath vpath) throws CSException {
        CSNode node = getRoot().lookupByVPath(vpath);
        if (node instanceof CSArea) {
            return ((CSArea) node).getRootDir();
        }
        return (node instanceof CSFile) ? (CSFile) node : null;
    }

    public CSBranch getBranch(CSVPath vpath, boolean refresh) throws CSException {
        CSNode node = (vpath.getBranch() == null) ? null : getRoot().lookupByVPath(vpath.getBranch());
        return (node instanceof CSBranch) ? (CSBranch) node : null;
    }

    public CSWorkarea getWorkarea(CSVPath vpath, boolean refresh) throws CSException {
        CSNode node = (vpath.getArea() == null) ? null : getRoot().lookupByVPath(vpath.getArea());
        return (node instanceof CSWorkarea) ? (CSWorkarea) node : null;
    }

    public CSStore getStore(CSVPath vpath, boolean refresh) throws CSException {
        CSNode node = (vpath.getStore() == null) ? null : getRoot().lookupByVPath(vpath.getStore());
        return (node instanceof CSStore) ? (CSStore) node : null;
    }

    public CSExternalAsset getExternalAsset(String uai, int assetType) {
        return new FsAsset(this, uai, true, assetType);
    }

    public CSVpathAssociatable getVpathAssociatable(CSVPath vpath) {
        return new FsAsset(this, vpath.getPathNoServer().toString(), false, 0);
    }

    public CSUser getUser(String name, boolean refresh) throws CSException {
        return Repository.userExists(name) ? new CSUser(name) : null;
    }

    public CSGroup getGroup(String name, boolean refresh) throws CSException {
        return Repository.groupExists(name) ? new CSGroup(name) : null;
    }

    public CSOperation getOperation(String name, boolean refresh) throws CSException {
        return new CSOperation(name);
    }

    public CSRoleManager getRoleManager() {
        return new CSRoleManager();
    }

    public CSSearchEngine getSearchEngine() {
        return new CSSearchEngine(this);
    }

    public CSWorkflowEngine getWorkflowEngine() {
        return new CSWorkflowEngine(this);
    }

    /** The task with the id, or null. */
    public CSTask getTask(int id) throws CSException {
        return getWorkflowEngine().getTask(id);
    }

    public GenerateOutputManager getTransformOutputManager(int kind, CSArea area) {
        return new GenerateOutputManager(this, kind, area);
    }
}
