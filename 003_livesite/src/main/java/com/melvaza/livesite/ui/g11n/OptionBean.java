/*
 * Base for selectable UI options. Each option holds an enabled flag (default true), a selected
 * flag (default false) and a message key for its description. toJson serializes the option through
 * JsonUtils, limited to the property names in getJsonConfig, and subclasses widen that list by
 * overriding it.
 */
package com.melvaza.livesite.ui.g11n;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;

public abstract class OptionBean
{
    private boolean mEnabled = true;
    private boolean mSelected = false;
    private String mDescriptionKey;

    public boolean isEnabled()
    {
        return mEnabled;
    }

    public void setEnabled( boolean isEnabled )
    {
        this.mEnabled = isEnabled;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public void setSelected( boolean isSelected )
    {
        this.mSelected = isSelected;
    }

    public String getDescriptionKey()
    {
        return mDescriptionKey;
    }

    public void setDescriptionKey( String descriptionKey )
    {
        this.mDescriptionKey = descriptionKey;
    }

    // JSON
    public String toJson()
    {
        return JsonUtils.toJson( this, getJsonConfig() );
    }

    protected JsonConfig getJsonConfig()
    {
        // A fresh config is built on each call, so a subclass that calls super and adds names
        // never changes what other option types emit.
        JsonConfig config = new JsonConfig();
        config.allow( "enabled" );
        config.allow( "selected" );
        config.allow( "descriptionKey" );
        return config;
    }
}
