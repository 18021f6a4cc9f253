/* Stand-in for the maker's install utilities, written from the project's callers. */
package com.melvaza.wcm.install.util;

public class InstallException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstallException(String message) {
        super(message);
    }
}
