package com.melvaza.livesite.runtime.model.impl;

/**
 * 
 * Class to encapsulate info relevant to page aliases. 
 */
public class PageAliasInfo {

	// Site name
	private String mSiteName;

	// Page vpath
	private String mPageVPath;

	// Page Alias Name
	private String mPageName;

	/**
	 * Constructor.
	 * 
	 * @param siteName Site name
	 * @param pageVpath Vpath aliased to
	 * @param pageName Alias name
	 */
	public PageAliasInfo(final String siteName,
			final String pageVpath,
			final String pageName) {
		// Values are stored as given, nulls included. The third argument is the alias name, not
		// the name of the page the alias points to.
		mSiteName = siteName;
		mPageVPath = pageVpath;
		mPageName = pageName;
	}

	/**
	 * @return site name
	 */
	public String getSiteName() {
		return mSiteName;
	}

	/**
	 * @param siteName site name to be subsequently set
	 */
	public void setSiteName(final String siteName) {
		mSiteName = siteName;
	}

	/**
	 * @return name of page
	 */
	public String getPageName() {
		return mPageName;
	}

	/**
	 * @param pageName name of page to be subsequently set
	 */
	public void setPageName(final String pageName) {
		mPageName = pageName;
	}

	/**
	 * @return vpath of page
	 */
	public String getPageVPath() {
		return mPageVPath;
	}

	/**
	 * @param vpath vpath of page to be subsequently set
	 */
	public void setPageVpath(final String vpath) {
		mPageVPath = vpath;
	}
}
