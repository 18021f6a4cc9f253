/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** The condition of a related-assets query. */
public class CSPredicate {

    private final CSConstraint mConstraint;

    public CSPredicate(CSConstraint constraint) {
        mConstraint = constraint;
    }

    @Override
    public String toString() {
        return "(where " + mConstraint + ")";
    }
}
