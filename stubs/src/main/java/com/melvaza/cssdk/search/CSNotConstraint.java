/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

public class CSNotConstraint extends CSConstraint {

    private final CSConstraint mConstraint;

    public CSNotConstraint(CSConstraint constraint) {
        mConstraint = constraint;
    }

    @Override
    boolean matches(CSSimpleFile file) throws CSException {
        return !mConstraint.matches(file);
    }
}
