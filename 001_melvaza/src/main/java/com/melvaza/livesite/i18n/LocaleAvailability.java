package com.melvaza.livesite.i18n;

import java.util.Locale;

/**
 * LocaleAvailability stores the availability of a resource for a specific
 * locale on multilingual sites, using an enumerated type.
 * 
 * 
 */
public class LocaleAvailability {

	/**
	 * An enumerated type that stores codes indicating what the availability of
	 * a specific resource for a specific locale is.
	 * 
	 */
	public enum TYPE {
		/**
		 * Type for a site that does not use multiple languages.
		 */
		NO_LOCALE_SITE,

		/**
		 * Indicates that a localized page exists.
		 */
		LOCALIZED_PAGE_EXISTS,

		/**
		 * Indicates that the page is available in this locale.
		 */
		AVAILABLE,

	}

	/**
	 * Both values are stored as given, with no null check. Subclasses can reassign them because
	 * they are protected and not final.
	 */
	protected Locale	mLocale;
	protected TYPE		mType;

	/**
	 * Constructor that stores the availability type for the specified
	 * Locale.
	 * 
	 * @param locale
	 *            Locale the availability applies to
	 * @param type
	 *            Availability type
	 */
	public LocaleAvailability(Locale locale, TYPE type) {
		// A null locale or type is accepted here and returned unchanged by the accessors.
		mLocale = locale;
		mType = type;
	}

	/**
	 * Accessor that returns the Locale used when this object was created.
	 */
	public Locale getLocale() {
		return mLocale;
	}

	/**
	 * Accessor that returns the availability type for the specific locale the
	 * object was created with.
	 * 
	 * @see TYPE
	 */
	public TYPE getType() {
		return mType;
	}
}
