/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** A standard attribute to sort by. */
public class CSOrderAttribute {

    private final String mName;
    private final boolean mAscending;

    public CSOrderAttribute(String name, CSInfoType infoType, CSDataType dataType, Object format,
            CSAttributeCase attributeCase, boolean ascending) {
        mName = name;
        mAscending = ascending;
    }

    @Override
    public String toString() {
        return CSConstraint.quote(mName) + (mAscending ? " asc" : " desc");
    }
}
