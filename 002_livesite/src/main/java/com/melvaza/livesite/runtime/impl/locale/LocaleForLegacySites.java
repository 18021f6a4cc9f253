package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * The LocaleForLegacySites determines the locale from legacy site.
 * 
 */
public class LocaleForLegacySites extends AbstractLocaleDeterminer {

	/*-------------------------------------------
	 |         I N T E R F A C E    M E T H O D S 
	 --------------------------------------------*/
	/**
	 * Determines Locale for legacy sites by simply delegating to context.getBrowserClientRequestLocale()
	 * 
	 * If there is no site, or the site is Locale enabled, then return null immediately.
	 */
	public Locale getLocale(RequestContext context) {
		// A legacy site is one that exists but has no locale. With no site, or a site that has a
		// locale, this returns null.
		if(null != context.getSite() && null == context.getSite().getLocale()) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Legacy Site: " + (null == context.getSite()? null: context.getSite().getName()));
			}
		} else {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Locale-Aware Site: " + (null == context.getSite() ? null : context.getSite().getName()));
			}
			return null;
		}
		// Not passed through found(), so nothing is stored on the session and no dispatch is
		// flagged.
		return context.getBrowserClientRequestLocale();
	}
	
	// Note: Explicitly override setters so they throw UnsupportedOperationException when used
	@Override
	public void setDispatchToLocaleSite(boolean dispatchToLocaleSite) {
		// Both setters throw, so a legacy determiner cannot be switched to storing or dispatching
		// through them.
		throw new UnsupportedOperationException("Legacy sites can't dispatch to locale site.");
	}
	@Override
	public void setStoreOnSession(boolean storeOnSession) {
		throw new UnsupportedOperationException("Legacy sites can't store locale on session.");
	}

}
