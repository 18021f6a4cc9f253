/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.access;

import com.melvaza.cssdk.common.CSException;

public class CSExpiredSessionException extends CSException {

    public CSExpiredSessionException(int errorCode, String message) {
        super(errorCode, message);
    }
}
