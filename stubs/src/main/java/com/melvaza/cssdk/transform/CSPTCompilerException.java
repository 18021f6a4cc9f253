/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.transform;

import com.melvaza.cssdk.common.CSException;

public class CSPTCompilerException extends CSException {

    public CSPTCompilerException(int errorCode, String message) {
        super(errorCode, message);
    }
}
