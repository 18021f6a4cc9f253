/* Stand-in for the content query service client, written from the project's callers. */
package com.melvaza.wcm.lscs;

public class LSCSException extends Exception {

    private static final long serialVersionUID = 1L;

    public LSCSException(String message) {
        super(message);
    }

    public LSCSException(String message, Throwable cause) {
        super(message, cause);
    }
}
