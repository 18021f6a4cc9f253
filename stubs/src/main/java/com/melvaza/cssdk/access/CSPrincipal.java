/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

/** A user or a group, named as in users.properties. */
public class CSPrincipal {

    protected final String mName;

    protected CSPrincipal(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((CSPrincipal) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
