/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** Sort order for CSDir.getFiles: field 1 name, 2 modification date, 3 size, 4 kind. */
public class CSSortKey {

    private final int mField;
    private final boolean mAscending;

    public CSSortKey(int field, boolean ascending) {
        mField = field;
        mAscending = ascending;
    }

    public int getField() {
        return mField;
    }

    public boolean isAscending() {
        return mAscending;
    }
}
