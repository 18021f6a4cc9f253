/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public class CSInvalidVPathException extends CSException {

    public CSInvalidVPathException(int errorCode, String message) {
        super(errorCode, message);
    }
}
