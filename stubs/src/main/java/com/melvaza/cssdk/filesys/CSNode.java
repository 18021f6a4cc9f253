/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public interface CSNode extends CSAssociatable {

    /** 1 simple file, 2 directory, 3 hole, 10 workarea, 11 edition, 12 staging, 13 branch, 14 store, 15 root. */
    int getKind() throws CSException;

    CSVPath getVPath();

    String getName() throws CSException;

    CSNode getParent() throws CSException;

    CSNode[] getChildren() throws CSException;

    CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly, boolean recursive)
            throws CSException;

    boolean isInConfigBranch();

    boolean isReadable() throws CSException;

    boolean isWritable() throws CSException;

    boolean isValid();
}
