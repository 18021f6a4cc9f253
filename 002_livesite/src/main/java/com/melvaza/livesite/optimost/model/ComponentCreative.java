/*
 * Holds the part of a creative that applies to one component: its name, its creative content, and
 * a map from datum id to selected datum index.
 */
package com.melvaza.livesite.optimost.model;

import com.melvaza.livesite.model.AbstractNamedModel;

import java.util.HashMap;
import java.util.Map;

public class ComponentCreative extends AbstractNamedModel
{
    private static final long serialVersionUID = 1L;

    // Map of datum id -> selected datum index.
    protected Map<String, Integer> mSelectedDatums = new HashMap<String, Integer>();

    protected String mComponentName;
    protected String mCreativeContent;

    public Map<String, Integer> getSelectedDatums()
    {
        return mSelectedDatums;
    }

    /**
     * A null argument is replaced by an empty map. Since the field also starts as an empty map,
     * getSelectedDatums never returns null here. A non-null map is kept by reference.
     */
    public void setSelectedDatums(Map<String, Integer> newSelectedDatums)
    {
        if (null != newSelectedDatums)
        {
            mSelectedDatums = newSelectedDatums;
        }
        else
        {
            mSelectedDatums = new HashMap<String, Integer>();
        }
    }

    public String getComponentName()
    {
        return mComponentName;
    }

    public void setComponentName(String componentName)
    {
        mComponentName = componentName;
    }

    public String getCreativeContent()
    {
        return mCreativeContent;
    }

    public void setCreativeContent(String creativeContent)
    {
        mCreativeContent = creativeContent;
    }
}
