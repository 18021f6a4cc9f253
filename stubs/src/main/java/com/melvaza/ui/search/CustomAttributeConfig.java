/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.search;

/**
 * One value of a search attribute list: its id, label key and bundle.
 */
public class CustomAttributeConfig
{
    private final String mId;
    private final String mLabel;
    private final String mResourceBundle;

    public CustomAttributeConfig(String id, String label, String resourceBundle)
    {
        mId = id;
        mLabel = label;
        mResourceBundle = resourceBundle;
    }

    public String getId()
    {
        return mId;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public String getResourceBundle()
    {
        return mResourceBundle;
    }
}
