package com.melvaza.livesite.p13n.model;

/**
 * For profiles that can derive a locale string from their own data.
 */
public interface UserProfileWithLocale
{
    // -------------------------- OTHER METHODS --------------------------

    /**
     * @return a locale string based on data in the profile.
     */
    public String getLocaleString();
}
