package com.melvaza.livesite.iw.servlet;

import com.melvaza.ui.base.context.AbstractContext;
import com.melvaza.ui.base.context.Context;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.base.context.ParamProperty;

/**
 * Context for use with the Show Analyitics command.
 *
 */
public class ShowAnalyticsContext extends AbstractContext
{
	private static final long serialVersionUID = 1L;

	/** 
	 * Param name for this context.
	 */
	static public final String PARAM_NAME = "analyticsURL";

	/**
	 * Null until setAnalyticsURL is first called. The setter rejects null, so once set it never
	 * goes back to null.
	 */
	private String mAnalyticsURL = null;

	/* (non-Javadoc)
	 * @see com.melvaza.ui.base.context.AbstractContext#doBeanInitialize()
	 */
	public boolean doBeanInitialize() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.melvaza.ui.base.context.AbstractContext#getNeededProperties()
	 */
	public ParamProperty[] getNeededProperties() {
		// Exposes one property, "AnalyticsURL", under the parameter name PARAM_NAME.
		return new ParamProperty[] {
				new ParamProperty("AnalyticsURL", PARAM_NAME)
		};
	}

	/* (non-Javadoc)
	 * @see com.melvaza.ui.base.context.AbstractContext#create(java.lang.String, com.melvaza.ui.base.context.Context.ScopeAccess)
	 */
	public void create(String id, Context.ScopeAccess scope)
		throws ContextValidationException
	{
		// There really isn't anything to do here with this context so we just punt.
	}

	public String getAnalyticsURL() {
		return mAnalyticsURL;
	}

	public void setAnalyticsURL(String analyticsURL) {
		// Null is rejected explicitly, so getAnalyticsURL returns null only before the first set.
		if (analyticsURL == null) throw new NullPointerException();
		mAnalyticsURL = analyticsURL;
	}
}
