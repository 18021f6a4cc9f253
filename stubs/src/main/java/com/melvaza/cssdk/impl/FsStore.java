/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.impl;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;

/** A store: a folder of the root holding the top branches (for instance /default holding main). */
public class FsStore extends FsNode implements CSStore {

    public FsStore(CSClient client, CSVPath vpath) {
        super(client, vpath);
    }

    @Override
    public int getKind() {
        return 14;
    }

    @Override
    public CSNode[] getChildren() throws CSException {
        return getBranches();
    }

    @Override
    public CSBranch[] getBranches() throws CSException {
        List<CSBranch> branches = new ArrayList<CSBranch>();
        lookup(mVPath.concat("main")); // makes the main branch when missing
        for (String name : Repository.childNames(mFile)) {
            CSNode node = lookup(mVPath.concat(name));
            if (node instanceof CSBranch) {
                branches.add((CSBranch) node);
            }
        }
        return branches.toArray(new CSBranch[0]);
    }
}
