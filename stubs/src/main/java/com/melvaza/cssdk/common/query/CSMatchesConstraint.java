/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common.query;

/** A standard attribute that matches a regular expression. */
public class CSMatchesConstraint extends CSConstraint {

    private final String mName;
    private final String mPattern;

    public CSMatchesConstraint(String name, String pattern, CSAttributeCase attributeCase) {
        mName = name;
        mPattern = pattern;
    }

    @Override
    public String toString() {
        return "(matches " + CSInfoType.STANDARD + " " + quote(mName) + " " + quote(mPattern) + ")";
    }
}
