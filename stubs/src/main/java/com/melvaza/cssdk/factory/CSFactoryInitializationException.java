/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.factory;

/** A factory that cannot be made (unchecked: some callers of CSFactory.getFactory catch it, others do not). */
public class CSFactoryInitializationException extends RuntimeException {

    public CSFactoryInitializationException(String message) {
        super(message);
    }
}
