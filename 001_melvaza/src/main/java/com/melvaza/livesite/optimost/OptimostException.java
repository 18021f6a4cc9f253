/*
 * Unchecked base exception for Optimost errors, offering the four standard RuntimeException
 * constructors.
 */
package com.melvaza.livesite.optimost;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A general optimost exception, could mean anything has gone wrong
 */
public class OptimostException extends RuntimeException { 

    private static final long serialVersionUID = 1L;

    /**
     * Instance field named after the runtime subclass through getClass(), so getLog runs on every
     * construction.
     */
    protected final Log mLogger = LogFactory.getLog(getClass());
    
    public OptimostException() {
        super();
    }
    
    public OptimostException(String message) {
        super(message);
    }
    
    public OptimostException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public OptimostException(Throwable cause) {
        super(cause);
    }
}
