/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The search settings. A list of attribute values is a system property of the list's name
 * holding comma-separated ids (for example iw.search.languages=en_US,fr_FR); ids have no label
 * (the caller names them). No property, no list.
 */
public class SearchConfig
{
    public CustomAttributeListConfig getCustomAttributeListConfig(String name)
    {
        String value = System.getProperty(name);
        if (value == null)
        {
            return null;
        }
        List<CustomAttributeConfig> values = new ArrayList<CustomAttributeConfig>();
        for (String id : value.split(","))
        {
            if (id.trim().length() > 0)
            {
                values.add(new CustomAttributeConfig(id.trim(), null, null));
            }
        }
        return new CustomAttributeListConfig(values, null);
    }
}
