/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import com.melvaza.cssdk.common.CSException;

public class CSInvalidUserException extends CSException {

    public CSInvalidUserException(int errorCode, String message) {
        super(errorCode, message);
    }
}
