/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public interface CSRoot extends CSNode {

    CSStore[] getStores() throws CSException;

    CSStore activateStore(String name) throws CSException;

    /** The node at the vpath, or null when there is none. */
    CSNode lookupByVPath(CSVPath vpath) throws CSException;

    CSNode[] lookupByVPaths(CSVPath[] vpaths) throws CSException;
}
