/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** Compares a standard attribute (kind, name, vpath, size, modified) or an extended attribute with a value. */
public class CSComparisonConstraint extends CSConstraint {

    private final String mName;
    private final CSInfoType mInfoType;
    private final CSOperator mOperator;
    private final String mValue;

    public CSComparisonConstraint(String name, CSInfoType infoType, CSDataType dataType, Object format,
            CSAttributeCase attributeCase, CSOperator operator, String value) {
        mName = name;
        mInfoType = (infoType == null) ? CSInfoType.STANDARD : infoType;
        mOperator = operator;
        mValue = value;
    }

    @Override
    public String toString() {
        return "(" + mOperator + " " + mInfoType + " " + quote(mName) + " " + quote(mValue) + ")";
    }
}
