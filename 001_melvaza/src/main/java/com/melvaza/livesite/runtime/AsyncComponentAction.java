package com.melvaza.livesite.runtime;

/**
 * Enumeration describing the possible actions of a Component Async.
 */
public enum AsyncComponentAction {
    /** get component model */
    MODEL,
    /** get component html */
    RENDER,
    /** submit form */
    SUBMIT;

    /**
     * Return an AsyncComponentAction by the String version of the enum, but capitalize the input first.
     *
     * @param action input string
     * @return AsyncComponentAction corresponding to the String input
     */
    public static AsyncComponentAction fromString(final String action) {
        // toUpperCase uses the default locale, and valueOf throws IllegalArgumentException for any
        // name other than MODEL, RENDER or SUBMIT.
        if (null != action) {
            return AsyncComponentAction.valueOf(action.toUpperCase());
        } else {
            // A null action gives null rather than an exception.
            return null;
        }
    }
}
