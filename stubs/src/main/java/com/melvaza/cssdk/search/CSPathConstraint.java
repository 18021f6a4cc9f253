/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.filesys.CSSimpleFile;

/** Files at or below an area-relative path. */
public class CSPathConstraint extends CSConstraint {

    private final String mPath;

    public CSPathConstraint(String path) {
        mPath = path.replaceAll("^/+|/+$", "");
    }

    @Override
    boolean matches(CSSimpleFile file) {
        String path = file.getVPath().getAreaRelativePath().toString();
        return mPath.isEmpty() || path.equals(mPath) || path.startsWith(mPath + "/");
    }
}
