/* Stand-in for the maker's support utilities, written from the project's callers. */
package com.melvaza.support.service.util;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

/** Lock checks on content server files. A file in a workflow is held by the workflow's lock. */
public final class CSFileUtils {

    private CSFileUtils() {
    }

    public static boolean isFileInWorkFlow(CSSimpleFile file) {
        try {
            return file.isLocked();
        } catch (CSException e) {
            throw new IllegalStateException("Cannot read the lock of " + file.getVPath(), e);
        }
    }

    public static boolean isFileLockedByOthers(CSSimpleFile file, CSUser user) {
        try {
            CSUser owner = file.isLocked() ? file.getLockOwner() : null;
            return owner != null && (user == null || !owner.getName().equals(user.getName()));
        } catch (CSException e) {
            throw new IllegalStateException("Cannot read the lock of " + file.getVPath(), e);
        }
    }
}
