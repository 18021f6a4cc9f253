/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import java.util.List;

import com.melvaza.cssdk.access.CSGroup;
import com.melvaza.cssdk.access.CSPermissionInfo;
import com.melvaza.cssdk.access.CSRole;
import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;

public interface CSBranch extends CSNode {

    CSBranch createSubBranch(String name, CSUser owner, CSGroup group, String description, CSEdition base, int lockModel)
            throws CSException;

    CSWorkarea createWorkarea(String name, CSUser owner, CSGroup group, String description, CSEdition base) throws CSException;

    CSEdition getBaseEdition() throws CSException;

    CSEdition getLastEdition() throws CSException;

    int getBranchLockModel() throws CSException;

    CSStore getStore() throws CSException;

    CSBranch[] getSubBranches() throws CSException;

    CSWorkarea[] getWorkareas() throws CSException;

    CSWorkarea[] getWorkareasForUser(CSUser user, boolean owned) throws CSException;

    CSWorkarea[] getWorkareasOwnedByUser(CSUser user, boolean all) throws CSException;

    List<CSPermissionInfo> getPermissionInfo(boolean inherited, boolean all) throws CSException;

    CSRole[] getRoles(CSUser user) throws CSException;

    void setDescription(String description) throws CSException;

    void delete() throws CSException;
}
