package com.melvaza.livesite.model;

/**
 * EndUserSite implements this, with isMasterLocale() delegating to isMasterSite().
 */
public interface Localizable {

	/**
	 * Indication as to whether this localizable is a master locale.
	 * 
	 * @return true means this localizable is a master locale, or a master model object
	 * that supports locales.
	 */
	public boolean isMasterLocale();
	
 /**
	 * 
	 *	Get the locale string for this localizable.
	 * @return the locale code, or null if no locale is specified.
	 */
	public String getLocale();
		
}
