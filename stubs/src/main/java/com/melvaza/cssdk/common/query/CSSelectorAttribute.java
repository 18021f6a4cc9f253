/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** An attribute a query returns. */
public class CSSelectorAttribute {

    private final String mName;

    public CSSelectorAttribute(String name, CSInfoType infoType, CSDataType dataType, int maxLength) {
        mName = name;
    }

    @Override
    public String toString() {
        return CSConstraint.quote(mName);
    }
}
