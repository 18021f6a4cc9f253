package com.melvaza.livesite.optimost;

import com.melvaza.optimost.OptimostTicket;

/**
 * An exception thrown to indicate an error during Optimost authentication
 */
public class OptimostAuthenticationException extends OptimostException {

    private static final long serialVersionUID = 1L;

    /**
     * The type of authentication error that occurred.
     */
    public static enum AuthenticationError {
        
        /**
         * The service URL value is missing (DLS)
         */
        INVALID_SERVICE_URL,
        
        /**
         * Invalid Account/MCA pair
         */
        INVALID_ACCOUNT_PAIR,
        
        /**
         * Invalid username/password pair
         */
        INVALID_USER_PAIR,
        
        /**
         * Authentication expired.
         */
        TICKET_EXPIRED,
        
        /**
         * An error occurred, but we are not sure what kind it was.
         */
        UNKNOWN_ERROR
    }

    protected AuthenticationError mAuthenticationError;
    
    protected OptimostTicket mTicket;
    
    /**
     * Unchecked, like its parent, so the throws clauses that name it do not force callers to catch
     * it. Error type and ticket are stored exactly as passed, including null.
     */
    public OptimostAuthenticationException(String message, OptimostTicket badTicket, AuthenticationError error) {
        super(message);
        this.mTicket = badTicket;
        this.mAuthenticationError = error;
    }
    
    public OptimostAuthenticationException(String message, Throwable cause, OptimostTicket badTicket, AuthenticationError error) {
        super(message, cause);
        this.mAuthenticationError = error;
        this.mTicket = badTicket;
    }
    
    public OptimostAuthenticationException(Throwable cause, OptimostTicket badTicket, AuthenticationError error) {
        super(cause);
        this.mTicket = badTicket;
        this.mAuthenticationError = error;
    }
    
    /**
     * The type of authentication error that occurred.
     */
    public AuthenticationError getAuthenticationError() {
        return this.mAuthenticationError;
    }
    
    /**
     * Get the ticket that caused the exception... if it is known (check for null).
     */
    public OptimostTicket getTicket() {
        return this.mTicket;
    }
    
}
