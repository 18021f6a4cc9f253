package com.melvaza.livesite.system.config;

public class ApplicationConfigImpl extends ApplicationConfig
{

    /**
     * Exposes a public setter for the global 'LsConfig' held by the superclass.
     *
     * @param globalConfig LsConfig instance to use as the global config
     */
    public void setGlobalConfig(LsConfig globalConfig)
    {
        // Stored as given, null included; only the reference is kept.
        mGlobalConfig = globalConfig;
    }

}
