/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one configuration object per configuration class (UIConfig, SearchConfig), made on
 * first use.
 */
public class ConfigManager
{
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<Class, Object> mConfigs = new HashMap<Class, Object>();

    public static ConfigManager instance()
    {
        return INSTANCE;
    }

    public synchronized Object getConfig(Class configClass)
    {
        Object cfg = mConfigs.get(configClass);
        if (cfg == null)
        {
            try
            {
                cfg = configClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalArgumentException("no configuration " + configClass.getName(), e);
            }
            mConfigs.put(configClass, cfg);
        }
        return cfg;
    }
}
