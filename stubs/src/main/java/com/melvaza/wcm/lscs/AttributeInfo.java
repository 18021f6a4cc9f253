/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

/** Name and type of an attribute that the records of one form type carry. */
public class AttributeInfo {

    /** Which attributes to list: TA, the attributes of the records of one form (DCR) type. */
    public enum AttributeInfoType {
        TA
    }

    public enum AttributeType {
        STRING, DATE, NUMBER
    }

    private final String mName;
    private final AttributeType mType;

    public AttributeInfo(String name, AttributeType type) {
        mName = name;
        mType = type;
    }

    public String getName() {
        return mName;
    }

    public AttributeType getType() {
        return mType;
    }

    @Override
    public String toString() {
        return mName + ":" + mType;
    }
}
