/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

/** A typed link from a parent asset to a child asset, both named by UAI. */
public class CSAssociation {

    /** Direction seen from the asset it was read from: 0 to a child, 1 to a parent. */
    private final int mDirection;
    private final CSAssociatable mParent;
    private final CSAssociatable mChild;
    private final String mType;
    private final boolean mVersionSpecific;

    public CSAssociation(CSAssociatable parent, CSAssociatable child, String type, boolean versionSpecific, int direction) {
        mParent = parent;
        mChild = child;
        mType = type;
        mVersionSpecific = versionSpecific;
        mDirection = direction;
    }

    public CSAssociatable getParent() {
        return mParent;
    }

    public CSAssociatable getParent(boolean resolve) {
        return mParent;
    }

    public CSAssociatable getChild() {
        return mChild;
    }

    /** The asset it was read from. */
    public CSAssociatable getPrimary() {
        return (mDirection == 0) ? mParent : mChild;
    }

    /** The asset at the other end. */
    public CSAssociatable getSecondary() {
        return (mDirection == 0) ? mChild : mParent;
    }

    public int getDirection() {
        return mDirection;
    }

    public String getType() {
        return mType;
    }

    public boolean isVersionSpecific() {
        return mVersionSpecific;
    }

    /** Valid while both ends still exist. */
    public boolean isValid() {
        return exists(mParent) && exists(mChild);
    }

    private static boolean exists(CSAssociatable a) {
        return a.isExternal() || (a instanceof CSNode && ((CSNode) a).isValid());
    }

    public void delete() throws CSException {
        com.melvaza.cssdk.impl.FsAssociatable.removeAssociations(mParent.getUAI(), mChild.getUAI(), mType);
    }
}
