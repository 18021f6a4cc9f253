/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public class CSAndConstraint extends CSConstraint {

    private final CSConstraint[] mConstraints;

    public CSAndConstraint(CSConstraint[] constraints) {
        mConstraints = constraints;
    }

    @Override
    public String toString() {
        return join("and", mConstraints);
    }
}
