/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public final class CSOperator {

    public static final CSOperator EQUALS = new CSOperator("eq");
    public static final CSOperator NOT_EQUALS = new CSOperator("ne");

    private final String mName;

    private CSOperator(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
