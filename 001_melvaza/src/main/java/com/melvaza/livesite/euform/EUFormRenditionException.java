package com.melvaza.livesite.euform;

/**
 * Thrown when the localized message files of an end-user form cannot be created.
 */
public class EUFormRenditionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EUFormRenditionException(String message, Exception cause) {
        super(message, cause);
    }
}
