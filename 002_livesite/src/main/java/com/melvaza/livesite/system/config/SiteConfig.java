package com.melvaza.livesite.system.config;

/**
 * Adds access to the config this site falls back to.
 */
public interface SiteConfig extends LsConfig
{
	/**
	 * Retrieves the LS specific configuration data for this site. The data will fall back to the parent (provided at
	 * creation) as needed, if it is not explicitly set.
	 * 
	 * @return The LS specific configuration object.
	 */
	public LsConfig getLsConfig();
}
