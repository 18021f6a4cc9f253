/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import java.util.Date;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;

public interface CSArea extends CSNode {

    CSBranch getBranch() throws CSException;

    CSDir getRootDir() throws CSException;

    CSFile getFile(CSAreaRelativePath path) throws CSException;

    CSFile[] getFiles(CSAreaRelativePath[] paths) throws CSException;

    Date getCreationDate() throws CSException;

    CSUser getCreator() throws CSException;

    CSUser getOwner() throws CSException;

    CSGroup getGroup() throws CSException;

    String getDescription() throws CSException;

    void setDescription(String description) throws CSException;

    boolean isPrivate();
}
