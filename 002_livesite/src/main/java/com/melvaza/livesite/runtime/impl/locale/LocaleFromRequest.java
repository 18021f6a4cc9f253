package com.melvaza.livesite.runtime.impl.locale;

import com.melvaza.livesite.runtime.RequestContext;

import java.util.Locale;

/**
 * This LocaleFromRequest determines the locale from the users request.
 * 
 * 
 */
public class LocaleFromRequest extends AbstractLocaleDeterminer {
	
	/*-------------------------------------------
	 |        I N T E R F A C E    M E T H O D S 
	 --------------------------------------------*/
	public Locale getLocale(RequestContext context) {
		Locale locale = context.getBrowserClientRequestLocale();

		if (null != locale && mLogger.isDebugEnabled()) {
			mLogger.debug("Found Locale in Request: " + locale);
		}

		// Goes through found(), so storing on the session and flagging dispatch apply. A null
		// browser locale comes back null with no session change.
		return found(locale, context);
	}

}
