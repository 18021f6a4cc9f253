/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.teamsite.filesys;

import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSObjectNotFoundException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAssociatable;
import com.melvaza.cssdk.filesys.CSAssociation;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;

import java.util.Date;

/**
 * A file that a selection names but that does not exist: it knows its vpath and name; it is
 * neither readable nor writable, has no parts, and any operation on it fails as not found.
 */
public class PhantomNode implements CSFile
{
    private final CSVPath mVPath;

    public PhantomNode(CSVPath vpath)
    {
        mVPath = vpath;
    }

    private CSException missing()
    {
        return new CSObjectNotFoundException(2, "no such file: " + mVPath);
    }

    public CSVPath getVPath() { return mVPath; }
    public String getName() { return mVPath.getName(); }
    public int getKind() { return 0; }
    public boolean isValid() { return false; }
    public boolean isInConfigBranch() { return false; }
    public boolean isReadable() { return false; }
    public boolean isWritable() { return false; }
    public String getUAI() { return null; }
    public int getAssetType() { return 0; }
    public boolean isExternal() { return false; }
    public CSNode getParent() throws CSException { throw missing(); }
    public CSNode[] getChildren() { return new CSNode[0]; }
    public CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly,
        boolean recursive) { return new CSAssociation[0]; }
    public CSAssociation[] getChildAssociations(String type, boolean includeInvalid, boolean versionSpecificOnly)
    { return new CSAssociation[0]; }
    public CSAssociation[] getParentAssociations(String type) { return new CSAssociation[0]; }
    public CSAssociation[] createChildAssociations(CSAssociatable[] children, String type, boolean versionSpecific)
        throws CSException { throw missing(); }
    public CSAssociation[] createParentAssociations(CSAssociatable[] parents, String type, boolean versionSpecific)
        throws CSException { throw missing(); }
    public void deleteChildAssociations(String type, boolean versionSpecificOnly) throws CSException { throw missing(); }
    public void deleteParentAssociations(String type) throws CSException { throw missing(); }
    public CSArea getArea() throws CSException { throw missing(); }
    public CSUser getCreator() throws CSException { throw missing(); }
    public CSUser getOwner() throws CSException { throw missing(); }
    public CSUser getLastModifier() throws CSException { throw missing(); }
    public Date getAttributeModificationDate() throws CSException { throw missing(); }
    public Date getContentModificationDate() throws CSException { throw missing(); }
    public CSFile getCorrespondingFile() throws CSException { throw missing(); }
    public CSFile getFileRevision(String revisionId) throws CSException { throw missing(); }
    public int getRevisionNumber() throws CSException { throw missing(); }
    public boolean isLocked() { return false; }
    public CSUser getLockOwner() { return null; }
    public String getLockComment() { return null; }
    public CSVPath getLockAreaVPath() { return null; }
    public void lock(String comment) throws CSException { throw missing(); }
    public void unlock() throws CSException { throw missing(); }
    public boolean isModified() { return false; }
    public boolean isPermitted(CSOperation operation) { return false; }
    public boolean isPrivateToWorkarea() { return false; }
    public void copy(CSVPath destination, boolean overwrite) throws CSException { throw missing(); }
    public void rename(String newName, boolean overwrite) throws CSException { throw missing(); }
    public void delete() throws CSException { throw missing(); }

    public String toString()
    {
        return "phantom " + mVPath;
    }
}
