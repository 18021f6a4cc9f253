package com.melvaza.livesite.runtime.experiencecenter.exception;

/**
 * Exception for error 401 on HTTP Status code (Unauthorized)
 *
 */
public class UnauthorizedException extends RuntimeException {
    /**
     * Constructor with the fixed "401 Unauthorized" message.
     * 
     */
    public UnauthorizedException() {
        // Unchecked, so callers need not declare it; the message never varies.
        super("401 Unauthorized");
    }
}
