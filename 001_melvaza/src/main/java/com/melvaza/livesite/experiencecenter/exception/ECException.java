package com.melvaza.livesite.experiencecenter.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class directly inherits {@code RuntimeException} and is responsible to
 * create an ECException instance with expected exception messages
 * 
 */

public class ECException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int mErrorCode = 0;
	private static final Log LOGGER = LogFactory.getLog(ECException.class);

	/**
	 * A positive level is logged as a warning, with this exception's stack trace only at debug; a
	 * level of zero or below is logged as an error with the trace.
	 */
	public ECException(int nLevel, String strMessage) {
		super(strMessage);
		mErrorCode = nLevel;
		if (mErrorCode > 0) {
			LOGGER.warn("ExperienceCenterException [" + nLevel + "]\n" + strMessage);
			LOGGER.debug("", this);
		} else {
			LOGGER.error("level [" + mErrorCode + "]\n" + strMessage, this);
		}
	}

	public ECException(String strMessage) {
		super(strMessage);
		// -1 marks an exception built without a level, so this constructor always logs at error.
		mErrorCode = -1;
		LOGGER.error("level [" + mErrorCode + "]\n" + strMessage, this);
	}

	/**
	 * Same split by level, but a positive level also logs the cause's class and message at warn,
	 * and the cause's trace only at debug.
	 */
	public ECException(int nLevel, String strMessage, Throwable th) {
		super(strMessage, th);
		mErrorCode = nLevel;
		if (mErrorCode > 0) {
			LOGGER.warn("level [" + mErrorCode + "]\n" + strMessage);
			LOGGER.warn("Exception [" + th.getClass().getName() + "]\n" + th.getMessage());
			LOGGER.debug("", th);
		} else {
			LOGGER.error("level [" + mErrorCode + "]\n" + strMessage, th);
		}
	}

	/**
	 * Get the error code / priority (if > 0) or severity
	 * 
	 * @return the error code
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

}
