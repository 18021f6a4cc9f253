package com.melvaza.livesite.system.config;

import com.melvaza.livesite.spring.ApplicationContextUtils;

import org.springframework.context.ApplicationContext;

/**
 * Holds global configuration data.
 */
public abstract class ApplicationConfig 
{
	/**
	 * Stays null unless a subclass assigns it, and then every getter below returns null.
	 */
	protected LsConfig mGlobalConfig = null;

	/** The bean ID to use to retrieve the ApplicationConfig singleton from Spring. */
	protected static final String BEAN_ID = "global.ApplicationConfig";

	/** Static member instance that will hold the singleton version of this class. */
	protected static ApplicationConfig sInstance = null;


	/**
	 * Retrieves the configured or defined instance of the ApplicationConfig interface being used.
	 * 
	 * @return an instance of the class being used by this application.
	 */
	public static ApplicationConfig getInstance( ApplicationContext pApplicationContext )
	{
		// Throws ClassCastException if the bean under BEAN_ID is not an ApplicationConfig.
		return (ApplicationConfig)pApplicationContext.getBean( BEAN_ID );
	}


	/**
	 * Static accessor to retrieve the ApplicationConfig instance.
	 * 
	 * @return The ApplicationConfig instance.
	 */
	public static ApplicationConfig getInstance()
	{
		// The first lookup is cached for good, so a later context is never consulted.
		return ( null != sInstance ) ? sInstance : (sInstance = getInstance( ApplicationContextUtils.getApplicationContext() ));
	}


	/**
	 * Retrieves the LS Configuration.
	 * 
	 * @return The LS Configuration.
	 */
	public LsConfig getGlobalConfig()
	{
		return mGlobalConfig;
	}


	/**
	 * Retrieves the LS Configuration.
	 * 
	 * @return The LS Configuration.
	 */
	public LsConfig getBranchConfig( String pVpath )
	{
		// The vpath is ignored; every branch shares the global config.
		return getGlobalConfig();
	}


	/**
	 * Retrieves the specified Site Configuration.
	 * 
	 * @param pSiteVpath The site root vpath.
	 * 
	 * @return The specified Site Configuration.
	 */
	public SiteConfig getSiteConfig( String pSiteVpath )
	{
		// A new object on each call, with the site vpath ignored; unset values fall back to the
		// global config.
		return new SiteConfigImpl(getGlobalConfig());
	}
}
