/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

public class CSOrderBy {

    private final CSOrderAttribute[] mAttributes;

    public CSOrderBy(CSOrderAttribute[] attributes) {
        mAttributes = attributes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(order");
        for (CSOrderAttribute a : mAttributes) {
            sb.append(" ").append(a);
        }
        return sb.append(")").toString();
    }
}
