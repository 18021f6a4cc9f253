package com.melvaza.livesite.mobile;

/**
 * Constants used by the mobile classes.
 */
public final class MobileConstants {
	/**
	 * Ends with a slash so resource paths can be appended directly.
	 */
	public static final String MOBILE_RESOURCE_URI = "mobile0c9a66/";
    
    public static final String MOBILE_TRANSFORM_ATTRIBUTE = "MOBILE_TRANSFORM";
    
    /** Location of the mobile configuration directory. */
    public static final String MOBILE_CONFIG_PATH = "/WEB-INF/conf/livesite_customer/mobile_config";
	/**
     * Prevent instantiation.
     */
  	protected MobileConstants() {
  	}
}
