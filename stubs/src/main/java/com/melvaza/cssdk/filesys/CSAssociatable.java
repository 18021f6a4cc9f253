/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

/** Something that associations can join: a node or an outside asset, named by its UAI. */
public interface CSAssociatable {

    String getUAI();

    int getAssetType();

    boolean isExternal();

    CSAssociation[] createChildAssociations(CSAssociatable[] children, String type, boolean versionSpecific) throws CSException;

    CSAssociation[] createParentAssociations(CSAssociatable[] parents, String type, boolean versionSpecific) throws CSException;

    CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly) throws CSException;

    CSAssociation[] getParentAssociations(String type) throws CSException;

    void deleteChildAssociations(String type, boolean versionSpecificOnly) throws CSException;

    void deleteParentAssociations(String type) throws CSException;
}
