/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;

public class CSOrConstraint extends CSConstraint {

    private final CSConstraint[] mConstraints;

    public CSOrConstraint(CSConstraint[] constraints) {
        mConstraints = constraints;
    }

    @Override
    boolean matches(CSSimpleFile file) throws CSException {
        for (CSConstraint c : mConstraints) {
            if (c.matches(file)) {
                return true;
            }
        }
        return false;
    }
}
