/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSPermissionEntry;
import com.melvaza.cssdk.access.CSPermissionInfo;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSEdition;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSObjectAlreadyExistsException;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;

/**
 * A branch: a folder holding STAGING, WORKAREA/&lt;name&gt;, EDITION/&lt;name&gt; and its sub-branches. Its side
 * file keeps creator, owner, group, description, lockModel and baseEdition.
 */
public class FsBranch extends FsNode implements CSBranch {

    public FsBranch(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 13;
    }

    private List<CSNode> list(String folder, boolean branches) throws CSException {
        List<CSNode> nodes = new ArrayList<CSNode>();
        File dir = (folder == null) ? mFile : new File(mFile, folder);
        for (String name : Repository.childNames(dir)) {
            boolean keyword = name.equals("WORKAREA") || name.equals("STAGING") || name.equals("EDITION");
            if (new File(dir, name).isDirectory() && (!branches || !keyword)) {
                nodes.add(lookup((folder == null) ? mVPath.concat(name) : mVPath.concat(folder).concat(name)));
            }
        }
        return nodes;
    }

    /** The workareas, the staging area, the editions and the sub-branches. */
    @Override
    public CSNode[] getChildren() throws CSException {
        List<CSNode> children = new ArrayList<CSNode>(list("WORKAREA", false));
        if (new File(mFile, "STAGING").isDirectory()) {
            children.add(lookup(mVPath.concat("STAGING")));
        }
        children.addAll(list("EDITION", false));
        children.addAll(list(null, true));
        return children.toArray(new CSNode[0]);
    }

    @Override
    public CSBranch[] getSubBranches() throws CSException {
        return list(null, true).toArray(new CSBranch[0]);
    }

    @Override
    public CSWorkarea[] getWorkareas() throws CSException {
        return list("WORKAREA", false).toArray(new CSWorkarea[0]);
    }

    /**
     * The workareas that the user (null: the current user) owns, or (with all) also those of a group the user is in.
     * A workarea with no owner recorded is everybody's.
     */
    @Override
    public CSWorkarea[] getWorkareasForUser(CSUser who, boolean all) throws CSException {
        CSUser user = (who == null) ? mClient.getCurrentUser() : who;
        List<CSWorkarea> result = new ArrayList<CSWorkarea>();
        for (CSWorkarea wa : getWorkareas()) {
            CSUser owner = wa.getOwner();
            boolean inGroup = false;
            if (all && wa.getGroup() != null) {
                for (java.util.Iterator<Object> it = wa.getGroup().getUsers(true); it.hasNext();) {
                    inGroup |= user.equals(it.next());
                }
            }
            if (owner == null || user.equals(owner) || inGroup) {
                result.add(wa);
            }
        }
        return result.toArray(new CSWorkarea[0]);
    }

    @Override
    public CSWorkarea[] getWorkareasOwnedByUser(CSUser user, boolean all) throws CSException {
        return getWorkareasForUser(user, false);
    }

    private void describe(File dir, CSUser owner, CSGroup group, String description) {
        java.util.Properties meta = Repository.meta(dir);
        meta.setProperty("creator", currentUser());
        meta.setProperty("created", Long.toString(System.currentTimeMillis()));
        meta.setProperty("owner", (owner == null) ? currentUser() : owner.getName());
        if (group != null) {
            meta.setProperty("group", group.getName());
        }
        if (description != null) {
            meta.setProperty("description", description);
        }
        Repository.storeMeta(dir, meta);
    }

    /** A new branch whose staging area starts as a copy of the base edition. */
    @Override
    public CSBranch createSubBranch(String name, CSUser owner, CSGroup group, String description, CSEdition base, int lockModel)
            throws CSException {
        File dir = new File(mFile, name);
        if (dir.exists()) {
            throw new CSObjectAlreadyExistsException(4, "already exists", mVPath.concat(name));
        }
        File staging = new File(dir, "STAGING");
        if (base != null) {
            FsFile.copyTree(((FsNode) base).getFile(), staging, currentUser());
            for (String child : Repository.childNames(staging)) {
                unchanged(new File(((FsNode) base).getFile(), child), new File(staging, child));
            }
        }
        staging.mkdirs();
        describe(dir, owner, group, description);
        FsBranch branch = new FsBranch(mClient, mVPath.concat(name));
        branch.setMeta("lockModel", Integer.toString(lockModel));
        if (base != null) {
            branch.setMeta("baseEdition", base.getVPath().toString());
        }
        return branch;
    }

    /** A new workarea that starts as a copy of the base edition, or of the staging area when there is none. */
    @Override
    public CSWorkarea createWorkarea(String name, CSUser owner, CSGroup group, String description, CSEdition base)
            throws CSException {
        File dir = new File(new File(mFile, "WORKAREA"), name);
        if (dir.exists()) {
            throw new CSObjectAlreadyExistsException(4, "already exists", mVPath.concat("WORKAREA").concat(name));
        }
        File from = (base != null) ? ((FsNode) base).getFile() : new File(mFile, "STAGING");
        if (from.isDirectory()) {
            FsFile.copyTree(from, dir, currentUser());
            for (String child : Repository.childNames(dir)) {
                unchanged(new File(from, child), new File(dir, child));
            }
        }
        dir.mkdirs();
        describe(dir, owner, group, description);
        return new FsWorkarea(mClient, mVPath.concat("WORKAREA").concat(name));
    }

    /** Files taken from an edition or the staging area keep their revision and are not changed yet. */
    private static void unchanged(File from, File copy) {
        java.util.Properties meta = Repository.meta(copy);
        meta.remove("modified");
        if (Repository.meta(from).getProperty("revision") != null) {
            meta.setProperty("revision", Repository.meta(from).getProperty("revision"));
        }
        Repository.storeMeta(copy, meta);
        for (String child : copy.isDirectory() ? Repository.childNames(copy) : new ArrayList<String>()) {
            unchanged(new File(from, child), new File(copy, child));
        }
    }

    @Override
    public CSEdition getBaseEdition() throws CSException {
        String base = meta().getProperty("baseEdition");
        CSNode node = (base == null) ? null : lookup(new CSVPath(base));
        return (node instanceof CSEdition) ? (CSEdition) node : null;
    }

    /** The edition made last. */
    @Override
    public CSEdition getLastEdition() throws CSException {
        CSEdition last = null;
        for (CSNode edition : list("EDITION", false)) {
            if (last == null || ((FsNode) edition).getFile().lastModified() >= ((FsNode) last).getFile().lastModified()) {
                last = (CSEdition) edition;
            }
        }
        return last;
    }

    @Override
    public int getBranchLockModel() {
        return Integer.parseInt(meta().getProperty("lockModel", "0"));
    }

    @Override
    public CSStore getStore() throws CSException {
        return (CSStore) lookup(mVPath.getStore());
    }

    /** Each user and group of users.properties with its roles. */
    @Override
    public List<CSPermissionInfo> getPermissionInfo(boolean inherited, boolean all) throws CSException {
        List<CSPermissionEntry> entries = new ArrayList<CSPermissionEntry>();
        for (String user : Repository.settingNames("user.", ".roles")) {
            for (CSRole role : new CSUser(user).getRoles(this)) {
                entries.add(new CSPermissionEntry(new CSUser(user), role));
            }
        }
        for (String group : Repository.settingNames("group.", ".roles")) {
            for (String role : Repository.list(Repository.setting("group." + group + ".roles"))) {
                entries.add(new CSPermissionEntry(new CSGroup(group), new CSRole(role)));
            }
        }
        List<CSPermissionInfo> result = new ArrayList<CSPermissionInfo>();
        result.add(new CSPermissionInfo(entries));
        return result;
    }

    @Override
    public CSRole[] getRoles(CSUser user) throws CSException {
        return user.getRoles(this);
    }

    @Override
    public void setDescription(String description) throws CSException {
        setMeta("description", description);
    }

    @Override
    public void delete() throws CSException {
        FsFile.deleteTree(mFile);
    }
}
