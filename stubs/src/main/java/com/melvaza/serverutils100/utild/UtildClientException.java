/* Stand-in for the maker's server utilities, written from the project's callers. */
package com.melvaza.serverutils100.utild;

public class UtildClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public UtildClientException(String message) {
        super(message);
    }
}
