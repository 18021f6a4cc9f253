package com.melvaza.livesite.iw.servlet;

import com.melvaza.ui.base.context.AbstractContext;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ParamProperty;

/**
 * Holds analytics settings as plain properties. Only previewURL is declared as a needed parameter,
 * so every other field has to be set through its setter.
 */
public class WebtrendsContext extends AbstractContext {
    
    /**
     * Keep this value when fields are added, because changing it makes previously serialized
     * contexts unreadable.
     */
    private static final long serialVersionUID = 1L;
    
    /** The Constant PARAM_NAME. */
    public static final String PARAM_NAME = "previewURL";
    
    /** The m page path. */
    private String mPagePath;
    
    /** The m link prefix. */
    private String mLinkPrefix;
    
    /** The m profile id. */
    private String mProfileId;
    
    /** The m site domain. */
    private String mSiteDomain;
    
    /** The m template id. */
    private String mTemplateId;
    
    /** The m hosted. */
    private String mHosted;
    
    /** The m analytics server. */
    private String mAnalyticsServer;
    
    /** The m account id. */
    private String mAccountId;
    
    /** The m username. */
    private String mUsername;
    
    /** The m password. */
    private String mPassword;
    
    /** The m preview url. */
    private String mPreviewUrl;
    
    /** The m report start date. */
    private String mReportStartDate;
    
    /** The m report end date. */
    private String mReportEndDate;
    
    /** The m debug. */
    private boolean mDebug;	
    
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.ui.base.context.AbstractContext#doBeanInitialize()
	 */
	public boolean doBeanInitialize() {
		
		// Returns false and sets no fields, so every String starts null and mDebug starts false.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.ui.base.context.AbstractContext#getNeededProperties()
	 */
	public ParamProperty[] getNeededProperties() {
		// Only one parameter is declared: the request name previewURL, under the property name
		// PreviewURL.
		return new ParamProperty[] { 
				new ParamProperty("PreviewURL", PARAM_NAME) 
			};
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.ui.base.context.Context#create(java.lang.String,
	 *      com.melvaza.ui.base.context.Context.ScopeAccess)
	 */
	public void create(String id, Context.ScopeAccess scopeConfig)
			throws ContextValidationException {
	}

	/**
	 * Gets the account id.
	 * 
	 * @return the account id
	 */
	public String getAccountId() {
		return mAccountId;
	}

	/**
	 * Sets the account id.
	 * 
	 * @param accountId
	 *            the new account id
	 */
	public void setAccountId(String accountId) {
		mAccountId = accountId;
	}

	/**
	 * Gets the hosted.
	 * 
	 * @return the hosted
	 */
	public String getHosted() {
		return mHosted;
	}

	/**
	 * Sets the hosted.
	 * 
	 * @param hosted
	 *            the new hosted
	 */
	public void setHosted(String hosted) {
		// Any text is accepted here, and no yes/no form is enforced.
		mHosted = hosted;
	}

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * Sets the password.
	 * 
	 * @param password
	 *            the new password
	 */
	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Gets the preview url.
	 * 
	 * @return the preview url
	 */
	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	/**
	 * Sets the preview url.
	 * 
	 * @param previewUrl
	 *            the new preview url
	 */
	public void setPreviewUrl(String previewUrl) {
		mPreviewUrl = previewUrl;
	}

	/**
	 * Gets the profile id.
	 * 
	 * @return the profile id
	 */
	public String getProfileId() {
		return mProfileId;
	}

	/**
	 * Sets the profile id.
	 * 
	 * @param profileId
	 *            the new profile id
	 */
	public void setProfileId(String profileId) {
		mProfileId = profileId;
	}

	/**
	 * Gets the report end date.
	 * 
	 * @return the report end date
	 */
	public String getReportEndDate() {
		// Dates are held as strings, and no format or ordering against the start date is checked
		// here.
		return mReportEndDate;
	}

	/**
	 * Sets the report end date.
	 * 
	 * @param reportEndDate
	 *            the new report end date
	 */
	public void setReportEndDate(String reportEndDate) {
		mReportEndDate = reportEndDate;
	}

	/**
	 * Gets the report start date.
	 * 
	 * @return the report start date
	 */
	public String getReportStartDate() {
		return mReportStartDate;
	}

	/**
	 * Sets the report start date.
	 * 
	 * @param reportStartDate
	 *            the new report start date
	 */
	public void setReportStartDate(String reportStartDate) {
		mReportStartDate = reportStartDate;
	}

	/**
	 * Gets the template id.
	 * 
	 * @return the template id
	 */
	public String getTemplateId() {
		return mTemplateId;
	}

	/**
	 * Sets the template id.
	 * 
	 * @param templateId
	 *            the new template id
	 */
	public void setTemplateId(String templateId) {
		mTemplateId = templateId;
	}

	/**
	 * Gets the username.
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Sets the username.
	 * 
	 * @param username
	 *            the new username
	 */
	public void setUsername(String username) {
		mUsername = username;
	}

	/**
	 * Gets the page path.
	 * 
	 * @return the page path
	 */
	public String getPagePath() {
		return mPagePath;
	}

	/**
	 * Sets the page path.
	 * 
	 * @param pagePath
	 *            the new page path
	 */
	public void setPagePath(String pagePath) {
		mPagePath = pagePath;
	}

	/**
	 * Gets the site domain.
	 * 
	 * @return the site domain
	 */
	public String getSiteDomain() {
		return mSiteDomain;
	}

	/**
	 * Sets the site domain.
	 * 
	 * @param siteDomain
	 *            the new site domain
	 */
	public void setSiteDomain(String siteDomain) {
		mSiteDomain = siteDomain;
	}

	/**
	 * Gets the link prefix.
	 * 
	 * @return the link prefix
	 */
	public String getLinkPrefix() {
		return mLinkPrefix;
	}

	/**
	 * Sets the link prefix.
	 * 
	 * @param linkPrefix
	 *            the new link prefix
	 */
	public void setLinkPrefix(String linkPrefix) {
		mLinkPrefix = linkPrefix;
	}

	/**
	 * @return the analyticsServer
	 */
	public String getAnalyticsServer() {
		return mAnalyticsServer;
	}

	/**
	 * @param analyticsServer
	 *            the analyticsServer to set
	 */
	public void setAnalyticsServer(String analyticsServer) {
		mAnalyticsServer = analyticsServer;
	}

	/**
	 * Checks if is debug.
	 * 
	 * @return true, if is debug
	 */
	public boolean isDebug() {
		// This is false unless setDebug is called, since no declared parameter sets it.
		return mDebug;
	}

	/**
	 * Sets the debug.
	 * 
	 * @param debug
	 *            the new debug
	 */
	public void setDebug(boolean debug) {
		mDebug = debug;
	}

}
