package com.melvaza.livesite.common.business;

import com.melvaza.livesite.business.BusinessErrors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Business Exception
 */
public class BusinessException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    // Error code
    private int mErrorCode = 0;
    private static final Log LOGGER = LogFactory.getLog(BusinessException.class);

    /**
     * Constructor
     *
     * @param msg the message
     * @param errorCode Error code
     */
    public BusinessException(int errorCode,String msg) {
        super(msg);
        mErrorCode = errorCode;
        // Logging happens in the constructor, so every instance is logged even if it is caught
        // later. A positive code logs a warning and shows the stack trace only at debug level.
        // Zero or negative logs an error with the trace.
        if (mErrorCode > 0)
        {
            LOGGER.warn("BusinessException [" + errorCode + "]\n" + msg);
            LOGGER.debug("",this);
        }
        else
        {
            LOGGER.error("level [" + mErrorCode + "]\n" + msg,this);
        }
    }

    /**
     * Constructor
     *
     * @param msg the message
     */
    public BusinessException(String msg) {
        super(msg);
        // UNSPECIFIED_ERROR makes the message-only form always take the error-level path.
        mErrorCode = BusinessErrors.UNSPECIFIED_ERROR;
        LOGGER.error("level [" + mErrorCode + "]\n" + msg,this);
    }

    /**
     * Constructor
     *
     * @param cause Cause
     * @param msg the message
     * @param errorCode Error code
     */
    public BusinessException(int errorCode, String msg, Throwable cause) {
        super(msg, cause);
        mErrorCode = errorCode;
        // A positive code calls cause.getClass(), so cause must be non-null here. Zero or negative
        // passes cause straight to the logger.
        if (mErrorCode > 0)
        {
            LOGGER.warn("level [" + mErrorCode + "]\n" + msg);
            LOGGER.warn("Exception [" + cause.getClass().getName() + "]\n" + cause.getMessage());
            LOGGER.debug("",cause);
        }
        else
        {
            LOGGER.error("level [" + mErrorCode + "]\n" + msg,cause);
        }
    }

    /**
     * Gets the errorCode
     *
     * @return Returns the errorCode.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

}
