/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** A named extended attribute (EA) of a file; a null value deletes it when set. */
public class CSExtendedAttribute {

    private final String mName;
    public String value;

    public CSExtendedAttribute(String name, String value) {
        mName = name;
        this.value = value;
    }

    public CSExtendedAttribute(String name, Object value) {
        this(name, (value == null) ? null : value.toString());
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return mName + "=" + value;
    }
}
