/*
 * Option for one translation status. The constructor stores the status, derives a localized label
 * and a string value from it, and looks up the description key in a static status-to-key table.
 * The JSON output adds label and value to the base fields; the status object itself is not among
 * the listed properties.
 */
package com.melvaza.livesite.ui.g11n;

import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.ui.teamsite.g11n.ea.TranslationStatus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslationStatusOption extends OptionBean
{
    /**
     * Filled once in the static block; a status with no entry here gives the option a null
     * description key.
     */
    public static final Map< TranslationStatus, String > DESCRIPTION_KEYS = new HashMap< TranslationStatus, String >();
    static
    {
        DESCRIPTION_KEYS.put( TranslationStatus.TRANSLATION_NEEDED,
                "PageEdit.G11N.TranslationStatus.NeededDescription" );
        DESCRIPTION_KEYS.put( TranslationStatus.DONE, "PageEdit.G11N.TranslationStatus.DoneDescription" );
        DESCRIPTION_KEYS.put( TranslationStatus.DO_NOT_TRANSLATE, "PageEdit.G11N.TranslationStatus.NoneDescription" );
    }

    private TranslationStatus mStatus;
    private String mLabel;
    private String mValue;

    public TranslationStatusOption( TranslationStatus status, Locale locale )
    {
        super();
        setTranslationStatus( status, locale );
        setDescriptionKey( DESCRIPTION_KEYS.get( status ) );
    }

    public TranslationStatusOption( TranslationStatus status )
    {
        // Falls back to the JVM default locale for the label.
        this( status, Locale.getDefault() );
    }

    public TranslationStatus getTranslationStatus()
    {
        return mStatus;
    }

    public void setTranslationStatus( TranslationStatus status, Locale locale )
    {
        this.mStatus = status;
        // The status must not be null, since its display name is read here; label and value are
        // recomputed together with the stored status.
        this.mLabel = status.getDisplayName( locale );
        this.mValue = status.toString();
    }

    public String getLabel()
    {
        return mLabel;
    }

    public String getValue()
    {
        return mValue;
    }

    @Override
    protected JsonConfig getJsonConfig()
    {
        JsonConfig config = super.getJsonConfig();
        config.allow( "label" );
        config.allow( "value" );
        return config;
    }

}
