/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public class CSNotConstraint extends CSConstraint {

    private final CSConstraint mConstraint;

    public CSNotConstraint(CSConstraint constraint) {
        mConstraint = constraint;
    }

    @Override
    public String toString() {
        return "(not " + mConstraint + ")";
    }
}
