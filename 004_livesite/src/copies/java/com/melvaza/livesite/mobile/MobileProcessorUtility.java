package com.melvaza.livesite.mobile;

import com.trilibis.smartpath6.logs.SnowLogManager;
import com.trilibis.smartpath6.oem.SmartPathNextModule;
import com.trilibis.smartpath6.oem.SnowLogLevel;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MobileServiceProcessor.
 */
public final class MobileProcessorUtility
{
	/** The Flag indicating if the mobile processing is enabled by user (true/false). */
	protected static boolean mobileProcessingEnabled = false;

	/** The Flag indicating if the mobile engine was initialized. */
	protected static boolean mobileEngineInitialized = false;

	/** The filepath of the mobile configuration. */
	protected static String mobileConfigPath = null;

	/** The logger. */
	private static final Log LOGGER = LogFactory.getLog(MobileProcessorUtility.class);

	/**
	 * To hide the default constructor.
	 */
	private MobileProcessorUtility()
	{
		// Do nothing
	}

	/**
	 * Initializes the processor.
	 */
	protected static void initializeProcessor()
	{
		// This runs only when processing is enabled and the engine is not yet up. After a failure
		// the flag stays false, so a later call tries again.
		if (!mobileEngineInitialized && mobileProcessingEnabled)
		{
			SnowLoggerImpl sni = new SnowLoggerImpl();
			try
			{
				SmartPathNextModule.initLogs(sni, SnowLogLevel.DEBUG);
				SnowLogManager.getLogger().info("Mobile Snow Jar Version: " + SmartPathNextModule.getVersion());
				LOGGER.info("FROM OUR LOGGER SNOW VERSION: " + SmartPathNextModule.getVersion());
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("Looking for Mobile configuration in " + mobileConfigPath);
				}
				// The config path is resolved to a canonical path. A null mobileConfigPath throws
				// here, and the catch below logs it.
				SmartPathNextModule.init(MobileConstants.TRILIBIS_KEY,
						new File(mobileConfigPath).getCanonicalPath());

				mobileEngineInitialized = true;
			}
			catch (Exception e)
			{
				// Failure is logged, not rethrown, so canProcessMobile keeps returning false.
				LOGGER.error("Mobile processor failed to init, check key", e);
			}
		}
	}

	/**
	 * Indicates if Mobile processing is turned on and can be used.
	 * 
	 * @return True for handheld response, false for desktop response.
	 */
	public static boolean canProcessMobile()
	{
		// Both flags must be true. Enabling without a successful init still gives false.
		return mobileProcessingEnabled && mobileEngineInitialized;
	}
}
