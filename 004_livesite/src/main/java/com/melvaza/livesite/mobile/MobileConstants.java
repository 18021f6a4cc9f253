package com.melvaza.livesite.mobile;

/**
 * All of the Mobile Service Constants.
 */
public final class MobileConstants
{
	
	/**
	 * To hide the public default constructor.
	 */
	protected MobileConstants()
	{
		// To hide the public default constructor
	}
	
	/** URI of directory with resources for mobile applications. */
    public static final String MOBILE_RESOURCE_URI = "mobile0c9a66/";

	/** The external Trilibis license key for PDA. */
	public static final String TRILIBIS_KEY = "tuqrwr4yuyyr2xq<Y?)<?A`U,DTCZ`)_<j97/.3";

    /** TRANSFORM attribute. */
    public static final String MOBILE_TRANSFORM_ATTRIBUTE = "MOBILE_TRANSFORM";
    
    /** A configuration file path. */
    public static final String MOBILE_CONFIG_PATH = "/WEB-INF/conf/livesite_customer/mobile_config";
}
