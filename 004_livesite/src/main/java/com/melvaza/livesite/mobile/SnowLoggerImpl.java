package com.melvaza.livesite.mobile;

import com.trilibis.smartpath6.oem.SnowLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Snow 6 Log Interface Implementation
 */
public class SnowLoggerImpl implements SnowLogger
{

	/** Log. */
	private static final Log LOGGER = LogFactory.getLog(MobileProcessorUtility.class);

	/*
	 * Logs a debug message.
	 * 
	 * arg0 the message
	 * 
	 * @see com.trilibis.smartpath6.oem.SnowLogger#debug(java.lang.String)
	 */
	public void debug(String arg0)
	{
		// Engine debug messages are dropped unless debug is enabled, which also skips the string
		// concatenation. They log under the MobileProcessorUtility category.
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Trilibis Log: " + arg0);
		}
	}
}
