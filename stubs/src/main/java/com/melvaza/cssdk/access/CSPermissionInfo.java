/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import java.util.List;

/** The role holders on a branch. */
public class CSPermissionInfo {

    private final List<CSPermissionEntry> mEntries;

    public CSPermissionInfo(List<CSPermissionEntry> entries) {
        mEntries = entries;
    }

    public List<CSPermissionEntry> getPermissionEntries() {
        return mEntries;
    }
}
