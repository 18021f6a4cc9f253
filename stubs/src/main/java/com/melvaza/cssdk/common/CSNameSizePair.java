/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

public class CSNameSizePair {

    private final String mName;
    private final int mSize;

    public CSNameSizePair(String name, int size) {
        mName = name;
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public int getSize() {
        return mSize;
    }
}
