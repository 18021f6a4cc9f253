/*
 * Wraps another ComponentData so its property list can be overridden: getProperties returns the
 * list given to setProperties, or the wrapped data's list until one is set.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.model.page.ComponentData;

import java.util.List;

public class DataWrapper extends ComponentData
{
    private static final long serialVersionUID = 1L;

    private ComponentData mData;
    
    private List mProperties;
    
    public DataWrapper(ComponentData data)
    {
        super();
        mData = data;
    }

    @Override
    public List getProperties()
    {
        // Passing null to setProperties restores delegation to the wrapped data.
        if (mProperties == null)
        {
            return mData.getProperties();
        }
        return mProperties;
    }

    public void setProperties(List properties)
    {
        mProperties = properties;
    }
}
