/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public class CSOverwriteFailedException extends CSException {

    public CSOverwriteFailedException(int errorCode, String message) {
        super(errorCode, message);
    }
}
