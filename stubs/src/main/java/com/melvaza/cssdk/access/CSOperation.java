/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

/** A permission-checked operation, by name. */
public class CSOperation {

    private final String mName;

    public CSOperation(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CSOperation) && ((CSOperation) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
