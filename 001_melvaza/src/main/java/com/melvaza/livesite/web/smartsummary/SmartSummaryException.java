/*
 * Business exception for the smart summary service. Each of its three constructors passes its
 * arguments straight to the matching BusinessException constructor: an error code with a message,
 * an error code with a message and a cause, or a message alone.
 */
package com.melvaza.livesite.web.smartsummary;

import com.melvaza.livesite.common.business.BusinessException;

/**
 * Exception thrown by the smart summary service.
 *
 */
public class SmartSummaryException extends BusinessException
{

    /**
     * Serial version identifier.
     */
    private static final long serialVersionUID = 567892301947905371L;


    /**
     * @see BusinessException#BusinessException(int,String)
     */
    public SmartSummaryException(int errorCode, String message)
    {
        super(errorCode, message);
    }


    /**
     * @see BusinessException#BusinessException(int,String,Throwable)
     */
    public SmartSummaryException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }


    /**
     * @see BusinessException#BusinessException(String)
     */
    public SmartSummaryException(String message)
    {
        // No error code is given here, so the code is whatever BusinessException sets for a
        // message-only exception.
        super(message);
    }

}
