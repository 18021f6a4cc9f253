/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.common;

import com.melvaza.cssdk.access.CSOperation;

/** Names the operation that a series of calls on a client belongs to. */
public class CSCompositeOperationContext {

    private final CSOperation mOperation;

    public CSCompositeOperationContext(CSOperation operation) {
        mOperation = operation;
    }
}
