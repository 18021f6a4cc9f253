/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/** The outcome of an operation on one path: primary status 0 is success. */
public class CSPathStatus {

    private final CSAreaRelativePath mPath;
    private final int mPrimary;
    private final int mSecondary;
    private final String mMessage;

    public CSPathStatus(CSAreaRelativePath path, int primary, int secondary, String message) {
        mPath = path;
        mPrimary = primary;
        mSecondary = secondary;
        mMessage = message;
    }

    public CSAreaRelativePath getAreaRelativePath() {
        return mPath;
    }

    public int getPrimaryStatusCode() {
        return mPrimary;
    }

    public int getSecondaryStatusCode() {
        return mSecondary;
    }

    public String getStatusMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return mPath + ": " + mPrimary + "/" + mSecondary + " " + mMessage;
    }
}
