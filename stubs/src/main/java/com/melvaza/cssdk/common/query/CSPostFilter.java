/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** A condition applied to the results of a related-assets query. */
public class CSPostFilter {

    private final CSConstraint mConstraint;

    public CSPostFilter(CSConstraint constraint) {
        mConstraint = constraint;
    }

    @Override
    public String toString() {
        return (mConstraint == null) ? "(filter)" : "(filter " + mConstraint + ")";
    }
}
