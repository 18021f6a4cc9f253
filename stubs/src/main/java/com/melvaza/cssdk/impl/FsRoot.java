/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSRoot;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;

/** The root folder (see Repository); finds the node of a vpath. */
public class FsRoot extends FsNode implements CSRoot {

    public FsRoot(CSClient client) {
        super(client, new CSVPath("/"));
    }

    @Override
    public int getKind() {
        return 15;
    }

    @Override
    public CSNode[] getChildren() throws CSException {
        return getStores();
    }

    @Override
    public CSStore[] getStores() throws CSException {
        List<CSStore> stores = new ArrayList<CSStore>();
        for (String name : Repository.childNames(mFile)) {
            if (new File(mFile, name).isDirectory()) {
                stores.add(new FsStore(mClient, new CSVPath("/" + name)));
            }
        }
        return stores.toArray(new CSStore[0]);
    }

    /** Makes the store's folder when missing. */
    @Override
    public CSStore activateStore(String name) throws CSException {
        if (!new File(mFile, name).isDirectory() && !new File(mFile, name).mkdirs()) {
            throw new CSException(6, "cannot make store " + name);
        }
        return new FsStore(mClient, new CSVPath("/" + name));
    }

    /**
     * The node at an absolute vpath, or null. In a workarea, a path that the workarea lacks and the staging area has gives
     * a hole.
     */
    @Override
    public CSNode lookupByVPath(CSVPath vpath) throws CSException {
        if (vpath == null) {
            return null;
        }
        CSVPath path = vpath.getPathNoServer();
        if (!path.toString().startsWith("/")) {
            throw new CSInvalidVPathException(8, "not an absolute vpath: " + vpath);
        }
        File file = Repository.file(path);
        String name = path.getName();
        if (path.isEmpty()) {
            return this;
        } else if (name.startsWith(".")) {
            return null;
        } else if (path.getArea() == null) {
            if (name.equals("main") && !path.getParentPath().isEmpty() && path.getParentPath().getParentPath().isEmpty()) {
                file.mkdir(); // a store always has its main branch: made on first use when the store exists
            }
            if (!file.isDirectory() || name.equals("WORKAREA") || name.equals("EDITION") || name.equals("STAGING")) {
                return null;
            }
            return (path.getParentPath().isEmpty()) ? new FsStore(mClient, path) : new FsBranch(mClient, path);
        } else if (path.getAreaRelativePath().isEmpty()) {
            if (!file.isDirectory()) {
                return null;
            }
            int type = path.getAreaType();
            return (type == 1) ? new FsWorkarea(mClient, path)
                    : (type == 2) ? new FsStaging(mClient, path) : new FsEdition(mClient, path);
        } else if (file.isDirectory()) {
            return new FsDir(mClient, path);
        } else if (file.isFile()) {
            return new FsSimpleFile(mClient, path);
        } else if (path.getAreaType() == 1 && Repository.file(path.getArea()).isDirectory()
                && Repository.file(path.getBranch().concat("STAGING").concat(path.getAreaRelativePath().toString())).exists()) {
            return new FsHole(mClient, path);
        }
        return null;
    }

    @Override
    public CSNode[] lookupByVPaths(CSVPath[] vpaths) throws CSException {
        CSNode[] nodes = new CSNode[vpaths.length];
        for (int i = 0; i < vpaths.length; i++) {
            nodes[i] = lookupByVPath(vpaths[i]);
        }
        return nodes;
    }
}
