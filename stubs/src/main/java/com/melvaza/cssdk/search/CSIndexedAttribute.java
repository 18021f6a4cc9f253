/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.search;

/** An attribute that the search engine can search on. */
public class CSIndexedAttribute {

    private final String mName;
    private final Class<?> mType;

    public CSIndexedAttribute(String name, Class<?> type) {
        mName = name;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public Class<?> getType() {
        return mType;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((CSIndexedAttribute) o).mName.equals(mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
