/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

public final class CSOperator {

    public static final CSOperator EQUALS = new CSOperator();
    public static final CSOperator NOT_EQUALS = new CSOperator();
    public static final CSOperator GREATER_THAN = new CSOperator();
    public static final CSOperator GREATER_THAN_OR_EQUAL = new CSOperator();
    public static final CSOperator LESS_THAN = new CSOperator();
    public static final CSOperator LESS_THAN_OR_EQUAL = new CSOperator();

    private CSOperator() {
    }

    /** Applies the operator to the result of a comparison. */
    boolean test(int cmp) {
        return (this == EQUALS) ? cmp == 0 : (this == NOT_EQUALS) ? cmp != 0 : (this == GREATER_THAN) ? cmp > 0
                : (this == GREATER_THAN_OR_EQUAL) ? cmp >= 0 : (this == LESS_THAN) ? cmp < 0 : cmp <= 0;
    }
}
