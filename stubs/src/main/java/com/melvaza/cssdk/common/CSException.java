/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

public class CSException extends Exception {

    private final int mErrorCode;

    public CSException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public CSException(Exception cause) {
        super(cause);
        mErrorCode = (cause instanceof CSException) ? ((CSException) cause).getErrorCode() : -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
