/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

public class CSRemoteException extends CSException {

    public CSRemoteException(int errorCode, String message) {
        super(errorCode, message);
    }
}
