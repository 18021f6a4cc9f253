/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

public class CSNameValuePair {

    private final String mName;
    private final String mValue;

    public CSNameValuePair(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
