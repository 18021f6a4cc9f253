package com.melvaza.livesite.mobile;

import com.opentext.ocde.transform.engine.processor.ContentOptimizationProcessor;
import com.opentext.ocde.transform.engine.processor.InvalidDeviceDbException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a utility class that exposes common methods for mobile processors on how to initialize and setup the engine,
 * check for common configurations such as engine initialization, and also obtain properties used for the mobile processor.
 */
public final class MobileProcessorUtility {

	/** Is the mobile engine initialized? */
	protected static boolean mobileEngineInitialized = false;
	
	/** Path to the mobile processing configuration directory. */
	protected static String mobileConfigPath = null;
	
	/** Path to device DB */
	protected static String deviceDbPath = null;
	
	private final static Log LOGGER = LogFactory.getLog(MobileProcessorUtility.class);
	
	/**
	 * Static utility class; not to be constructed.
	 */
	private MobileProcessorUtility() {
		super();
	}
	
	/**
	 * Method that is used to initialize the mobile processor.
	 */
	public static void initializeProcessor() {
		// Once an init succeeds, later calls only log, so paths set afterwards are not picked up.
		if (!mobileEngineInitialized) {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Attempting to initialize ContentOptimizationProcessor with deviceDbPath: " + deviceDbPath);
			}
			try {
				// A null deviceDbPath selects the no-argument init; setDeviceDbPath must be called
				// first for a path to be used.
				if (deviceDbPath == null) {
					ContentOptimizationProcessor.init();
				} else {
					ContentOptimizationProcessor.init(deviceDbPath, false);
				}
				// Set only after init returns without exception, so a failed attempt leaves the
				// flag false and a later call tries again.
				mobileEngineInitialized = true;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("ContentOptimizationProcessor is now initialized.");	
				}
			} catch (InvalidDeviceDbException e) {
				// The failure is logged, not rethrown; callers learn of it only through
				// canProcessMobile.
				LOGGER.error("Mobile processor failed to initialize.",e);
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Mobile processor already initialized. Not initializing again.");
			}			
		}
	}
	
	/**
	 * Method that is used to determine whether the mobile processor has been successfully setup.
	 * 
	 * @return true if it has been successfully setup or false otherwise.
	 */
	public static boolean canProcessMobile() {
		// Reads the same flag as isEngineInitialized.
		return(mobileEngineInitialized);
	}

  /**
   * Is the mobile processing engine initialized?
   * 
   * @return true if mobile processing engine is initialized
   */
  public static boolean isEngineInitialized() {
      return(mobileEngineInitialized);
  }

  /**
   * Get path to mobile content processing configuration directory.
   * 
   * @return absolute or relative path to mobile processing configuration
   *         directory
   */
  public static String getMobileConfigPath() {
      return(mobileConfigPath);
  }
  
  /**
   * Get system path to device database.
   * 
   * @return path to device database
   */
  public static String getDeviceDbPath() {
      return(deviceDbPath);
  }
  
  /**
   * Inject a path to mobile configuration directory.
   * 
   * @param p - path to mobile configuration directory
   */
  public static void setMobileConfigPath(final String p) {
      // Only stored here; initializeProcessor reads deviceDbPath, not this path.
      mobileConfigPath = p;
  }
  
  /**
   * Inject a path to device database.
   * 
   * @param p - path to device database
   */
  public static void setDeviceDbPath(final String p) {
      deviceDbPath = p;
  }
}
