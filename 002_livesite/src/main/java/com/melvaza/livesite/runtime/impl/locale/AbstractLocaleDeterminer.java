package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.common.util.LocaleFlyweights;
import com.melvaza.livesite.runtime.LocaleDeterminer;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class provides common things for current Locale determiners on a request/user session that is not persisted. <br>
 * <p/>
 * For example,
 * <ul>
 *  <li>caching/storing Locale on the UserSession (lifetime of its session)</li>
 *  <li>logging, debug info</li>
 *  <li>signaling that user should be dispatched to locale site</li>
 * </ul>
 * 
 */
public abstract class AbstractLocaleDeterminer implements LocaleDeterminer {

	/**
	 * Request parameter names read by initFromParameters; toString also prints them.
	 */
	public static final String PARAM_STORE_ON_SESSION = "storeOnSession";
	public static final String PARAM_DISPATCH_TO_LOCALE_SITE = "dispatchToLocaleSite";

	/*-------------------------------------------
	 |             M E M B E R S 
	 --------------------------------------------*/
	protected final Log mLogger = LogFactory.getLog(getClass());
	// note that some things are disallowed on Legacy Sites, such as these;
	// the corresponding setter throws UOE
	protected boolean	mStoreOnSession = false;
	/**
	 * Both flags default to false, so nothing is stored or dispatched unless a parameter or setter
	 * turns them on.
	 */
	protected boolean	mDispatchToLocaleSite = false;

	/*-------------------------------------------
	 |         I N T E R F A C E    M E T H O D S 
	 --------------------------------------------*/
	public void initFromParameters(RequestContext context) {
		// A missing parameter defaults to "false". parseBoolean yields true only for "true" in any
		// case; anything else gives false. The fields are assigned directly here, not through the
		// setters.
		mStoreOnSession = Boolean.parseBoolean(context.getParameterString(PARAM_STORE_ON_SESSION, "false"));
		mDispatchToLocaleSite = Boolean.parseBoolean(context.getParameterString(PARAM_DISPATCH_TO_LOCALE_SITE, "false"));
	}


	
	/**
	 * Convenience method to lookup a Locale flyweight, if one exists for localeString.
	 * Uses the rendering configuration to determine if Locale is valid (per configuration).
	 * 
	 * @param localeString
	 * @param context
	 * @return Locale flyweight if one exists and is valid, null otherwise.
	 */
	protected Locale getLocaleFlyweight(String localeString, RequestContext context) {
		// Assumes the context is a BaseRequestContext; any other type throws ClassCastException. A
		// locale string that the rendering configuration does not accept yields null.
		LocaleFlyweights locales = ((BaseRequestContext) context).getRenderingConfig().getLocaleFlyweights();
		if (locales.isValidLocale(localeString)) {
			return locales.get(localeString);
		}
		return null;
	}


	
	/**
	 * 
	 * Performs housekeeping tasks such as logging and caching Locale on UserSession, if should.
	 * 
	 * Flags UserSession for dispatch to Locale site here, if should.
	 * 
	 * Should call from getLocale() implementations when Locale is found.
	 * 
	 * @param locale
	 * @param context
	 * 
	 * @return given Locale
	 */
	protected Locale found(Locale locale, RequestContext context) {
		// Housekeeping runs only when both a locale and a user session exist. Otherwise the
		// locale, possibly null, is returned with no side effects.
		if (null != locale && null != context.getSession()) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Locale [" + locale + "] found by: " + this);
			}
			if (shouldStoreOnSession()) {
				context.getSession().setLocale(locale);
			}
			if (shouldDispatchToLocaleSite()) {
				// The flag is only ever set to true here; this method never clears it.
				context.getSession().setDispatchToLocale(true);
			}
		}
		return locale;
	}


	/*-------------------------------------------
	 |           A C C E S S O R S 
	 --------------------------------------------*/
	/**
	 * Flags LocaleDeterminer as to whether or not Locale should be cached on the UserSession (lifetime of a session)
	 * 
	 * @param storeOnSession
	 */
	public void setStoreOnSession(boolean storeOnSession) {
		mStoreOnSession = storeOnSession;
	}
	public boolean shouldStoreOnSession() {
		return mStoreOnSession;
	}
	
	
	public boolean shouldDispatchToLocaleSite() {
		return mDispatchToLocaleSite;
	}
	public void setDispatchToLocaleSite(boolean dispatchToLocaleSite) {
		mDispatchToLocaleSite = dispatchToLocaleSite;
	}


	/*-------------------------------------------
	 |      U T I L   M E T H O D S 
	 --------------------------------------------*/
	public String toString() {
		return super.toString() + ":"
				+ PARAM_STORE_ON_SESSION+ "=" + mStoreOnSession
				+ "," + PARAM_DISPATCH_TO_LOCALE_SITE+ "=" + mDispatchToLocaleSite
				;
	}
}
