/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.search;

import com.melvaza.ui.base.context.ContextSet;

import java.util.Iterator;
import java.util.List;

/**
 * A list of search attribute values.
 */
public class CustomAttributeListConfig
{
    private final List<CustomAttributeConfig> mValues;
    private final String mResourceBundle;

    public CustomAttributeListConfig(List<CustomAttributeConfig> values, String resourceBundle)
    {
        mValues = values;
        mResourceBundle = resourceBundle;
    }

    public String getResourceBundle()
    {
        return mResourceBundle;
    }

    public int size()
    {
        return mValues.size();
    }

    public Iterator iterator(ContextSet contextSet)
    {
        return mValues.iterator();
    }
}
