/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

public class CSInvalidNameException extends CSException {

    public CSInvalidNameException(int errorCode, String message, Object name) {
        super(errorCode, (name == null) ? message : message + ": " + name);
    }
}
