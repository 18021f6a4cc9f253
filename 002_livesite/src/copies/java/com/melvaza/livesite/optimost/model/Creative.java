/*
 * Holds an Optimost creative: a name plus a map from component id to ComponentCreative. A caller
 * asking for one component's selected datum indices is served by looking up that map.
 */
package com.melvaza.livesite.optimost.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Creative extends AbstractOptimostModel
{
    private static final long serialVersionUID = 1L;

    // The name
    protected String mName;

    // Map of Component Creatives, component Id -> Component Creative
    protected Map<String, ComponentCreative> mComponentCreatives = new HashMap<String, ComponentCreative>();

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public Map<String, ComponentCreative> getComponentCreatives()
    {
        return mComponentCreatives;
    }

    /**
     * Stores the given map by reference, with no null substitution.
     */
    public void setComponentCreatives(Map<String, ComponentCreative> componentCreatives)
    {
        mComponentCreatives = componentCreatives;
    }

    /**
     * Replaces any existing entry for the same component id.
     */
    public void setComponentCreative(String component, ComponentCreative componentCreative)
    {
        mComponentCreatives.put(component, componentCreative);
    }

    /**
     * Returns null when no ComponentCreative is mapped to the component id. Otherwise it returns
     * that creative's own datum map, not a copy.
     */
    public Map<String, Integer> getSelectedDatums(String component)
    {
        ComponentCreative componentCreative = mComponentCreatives.get(component);
        if (null != componentCreative)
        {
            return componentCreative.getSelectedDatums();
        }
        return null;
    }

    @Override
    public String toString()
    {
        // Prints only the id and the component ids, not the name or the nested creatives.
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("componentIds", getComponentCreatives().keySet())
            .toString();
    }
}
