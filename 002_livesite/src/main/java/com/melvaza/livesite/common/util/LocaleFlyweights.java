package com.melvaza.livesite.common.util;

import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

/**
 * This class caches Locales so that they are not created
 * on the fly.  Always use LocaleFlyweights.get(string) whenever possible
 * rather than new Locale().
 */
public class LocaleFlyweights extends FlyweightCache<Locale>
{
    /** Whether cached or not. */
    protected boolean mCached = true;

    /**
     * Fetch a representation, potentially caching it.
     * @param key key to fetch
     * @return value associated with key
     */
    @Override
    public Locale get (String key)
    {
        // With caching off every call builds a new Locale and nothing is stored.
        return mCached ? super.get(key) : create(key);
    }

    /**
     * Translate the locale string into a Locale object.  Does not
     * involve caching, that is handled only by the caller.
     *
     * @param localeStr the locale string, eg "en_US"
     * @return a Locale object corresponding to the locale string
     */
    @Override
    protected Locale create (String localeStr)
    {
        return LocaleUtils.toLocale (localeStr);
    }

    /**
     *
     * @param localeStr locale string to check
     * @return true if the specified locale string is valid
     */
    public boolean isValidLocale (String localeStr)
    {
        int len = localeStr.length ();
        // Accepted lengths are 2 ("en"), 5 ("en_US") or 7 and more (with a variant); 0, 1, 3, 4
        // and 6 fail, which also keeps charAt(1) in range.
        if (len != 2  &&  len != 5  &&  len < 7)
        {
            return false;
        }

        char c0 = localeStr.charAt (0);
        char c1 = localeStr.charAt (1);

        if (c0 < 'a'  ||  c0 > 'z'  ||  c1 < 'a'  ||  c1 > 'z')
        {
            return false;
        }

        if (len > 2)
        {
            char c2 = localeStr.charAt (2);

            if (c2 != '_')
            {
                return false;
            }
            else
            {
                char c3 = localeStr.charAt (3);

                // An underscore at index 3 means no country, as in "en__POSIX", so the country
                // checks are skipped.
                if (c3 != '_')
                {
                    char c4 = localeStr.charAt (4);

                    // Otherwise the country is two uppercase ASCII letters, followed by '_' if
                    // more follows, as in "en_US_WIN".
                    if (c3 < 'A'  ||  c3 > 'Z'  ||  c4 < 'A'  ||  c4 > 'Z')
                    {
                        return false;
                    }

                    if (len > 5  &&  localeStr.charAt (5) != '_')
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     *
     * @param l1 first locale
     * @param l2 second locale
     * @return true if the two locales match at least the language code, and one
     * of them has an empty country, or they both have the same country.
     */
    public boolean isCloseEnough (Locale l1, Locale l2)
    {
        if (l1.getLanguage ().equals (l2.getLanguage ()))
        {
            // An empty country acts as a wildcard: "en" matches "en_GB", but "en_US" does not
            // match "en_GB". Variants are never compared.
            if ("".equals (l1.getCountry ())  ||  "".equals (l2.getCountry ()))
            {
                return true;
            }
            else if (l1.getCountry ().equals (l2.getCountry ()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the cached.
     *
     * @return boolean
     */
    public boolean isCached ()
    {
        return mCached;
    }

    /**
     * Sets the cached.
     *
     * @param cached The cached to set
     */
    public void setCached (boolean cached)
    {
        mCached = cached;
    }
}
