/*
 * Wraps a locale label/value bean as a selectable option with a description key, and widens the
 * base JSON property list so the locale bean's nested properties are emitted alongside enabled,
 * selected and descriptionKey.
 */
package com.melvaza.livesite.ui.g11n;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.json.JsonConfig;

public class LocaleOption extends OptionBean
{
    private LabelValueBean mLocale;

    public LocaleOption( LabelValueBean locale, String descriptionKey )
    {
        super();
        setLocale( locale );
        setDescriptionKey( descriptionKey );
    }

    public LabelValueBean getLocale()
    {
        return mLocale;
    }

    public void setLocale( LabelValueBean locale )
    {
        this.mLocale = locale;
    }

    @Override
    protected JsonConfig getJsonConfig()
    {
        JsonConfig config = super.getJsonConfig();
        config.allow( "locale.*" );
        return config;
    }

}
