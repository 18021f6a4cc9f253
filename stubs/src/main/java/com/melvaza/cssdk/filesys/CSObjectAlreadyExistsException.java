/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public class CSObjectAlreadyExistsException extends CSException {

    public CSObjectAlreadyExistsException(int errorCode, Object message, Object name) {
        super(errorCode, (name == null) ? String.valueOf(message) : message + ": " + name);
    }
}
