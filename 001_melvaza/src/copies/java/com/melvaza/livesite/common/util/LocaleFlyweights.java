package com.melvaza.livesite.common.util;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Flyweight cache for Locale implementation objects.
 */
public class LocaleFlyweights extends FlyweightCache<Locale>
{
	/** Should we construct value objects, or cache them? */
	protected boolean mCached = true;
	
	/** Fetch the locale associated with an ISO label, either building a new
	 * Locale for the value, or returning a cached instance for the similar 
	 * Locale value. Caching behavior is dependant on setting of the 'mCached'
	 * property.
	 * @param localeString The ISO text label for the desired locale.
	 */
	public Locale get(final String localeString)
	{
		// When mCached is false, each call builds a new Locale.
		return mCached ? super.get(localeString) : create(localeString);
	}
	
	/** Create a new locale instance for the label.
	 * @param label= the requested Locale ISO text label.
	 */
	protected Locale create(final String label)
	{
		// A label that LocaleUtils cannot parse throws IllegalArgumentException.
		return LocaleUtils.toLocale(label);
	}
	
	/** Test if a string is either a valid Locale code, or if it is not.
	 * @param localeString The string to test for validity.  Format is en, 
	 * en_US and en_US_OS_VERS (case sensitive.)
	 * @return true if the string is a possible locale code, otherwise false.
	 */
	public boolean isValidLocale(final String localeString)
	{
		int len;
		char ch0;
		char ch1;
		char ch3;
		char ch4;

		len = localeString.length();
		// Only lengths 2, 5 and 7 or more pass; "eng" or "en_U" fail early. A null string throws
		// NullPointerException.
		if ((len != 2) && (len != 5) && (len < 7)) return false;

		ch0 = localeString.charAt(0);
		ch1 = localeString.charAt(1);

		// Characters must be lower case
		if (ch0 < 'a' || ch0 > 'z' || ch1 < 'a' || ch1 > 'z')
			{ return false; }

		if (len > 2)
		{
			if (localeString.charAt(2) != '_')
				{ return false; }

			ch3 = localeString.charAt(3);

			// A second underscore at index 3 means an empty country, as in "en__POSIX"; no further
			// checks are made then.
			if(ch3 != '_')
			{
				ch4 = localeString.charAt(4);

				// Characters must be upper case
				if (ch3 < 'A' || ch3 > 'Z' || ch4 < 'A' || ch4 > 'Z')
					{ return false; }	

				// Only the separator after the country is checked; the variant text may be
				// anything, so "en_US_x1" passes.
				if (len > 5)
				{
					if (localeString.charAt(5) != '_')
						{ return false; }
				}
			}
		}

		return true;
	}

	/** Test that two locales are close enough to be compatible: same
	 * language, and same country unless either has no country.
	 * @param requested The requested locale.
	 * @param desired The desired locale.
	 * @return true if the localse are sufficiently close to be compatible.
	 */
	public boolean isCloseEnough(final Locale requested, final Locale desired)
	{
		// The variant is ignored. "en" matches "en_US", and "en_US" matches "en_US", but "en_GB"
		// does not match "en_US".
		if (requested.getLanguage().equals(desired.getLanguage()))
		{
			if ("".equals(requested.getCountry()) ||
				"".equals(desired.getCountry()))
				{ return true; }

			if (requested.getCountry().equals(desired.getCountry()))
				{ return true; }
		}

		return false;		
	}

	/** Test if locale values are designed to be cached, or built on demand 
	 * @return true if the 'cached' property is enabled.
	 */
	public boolean isCached()
		{ return mCached; }

	/** Set whether locales should be cached, or built on demand 
	 * @param cached True to return cached versions, or false to build new ones.
	 */
	public void setCached(final boolean cached)
		{ mCached = cached; }
}
