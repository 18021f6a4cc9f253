/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import java.util.Date;

import com.melvaza.cssdk.access.CSOperation;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;

public interface CSFile extends CSNode {

    CSArea getArea() throws CSException;

    CSUser getCreator() throws CSException;

    CSUser getOwner() throws CSException;

    CSUser getLastModifier() throws CSException;

    Date getAttributeModificationDate() throws CSException;

    Date getContentModificationDate() throws CSException;

    CSFile getCorrespondingFile() throws CSException;

    CSFile getFileRevision(String revisionId) throws CSException;

    int getRevisionNumber() throws CSException;

    boolean isLocked() throws CSException;

    CSUser getLockOwner() throws CSException;

    String getLockComment() throws CSException;

    CSVPath getLockAreaVPath() throws CSException;

    void lock(String comment) throws CSException;

    void unlock() throws CSException;

    boolean isModified() throws CSException;

    boolean isPermitted(CSOperation operation) throws CSException;

    boolean isPrivateToWorkarea() throws CSException;

    void copy(CSVPath destination, boolean overwrite) throws CSException;

    void rename(String newName, boolean overwrite) throws CSException;

    void delete() throws CSException;
}
