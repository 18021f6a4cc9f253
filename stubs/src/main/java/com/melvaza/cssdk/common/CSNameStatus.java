/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

/** The outcome of an operation on one name: primary status 0 is success. */
public class CSNameStatus {

    private final String mName;
    private final int mPrimary;

    public CSNameStatus(String name, int primary) {
        mName = name;
        mPrimary = primary;
    }

    public String getName() {
        return mName;
    }

    public int getPrimaryStatusCode() {
        return mPrimary;
    }
}
