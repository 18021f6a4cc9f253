/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** Which directories a related-assets query descends into. */
public class CSTraverse {

    private final CSConstraint mConstraint;

    public CSTraverse(CSConstraint constraint) {
        mConstraint = constraint;
    }

    @Override
    public String toString() {
        return (mConstraint == null) ? "(traverse)" : "(traverse " + mConstraint + ")";
    }
}
