package com.melvaza.livesite.migration.v3020_to_v3100;

import com.melvaza.livesite.migration.Migrator;

/**
 * Base migrator.  The abstract migrator supplies the from version.
 */
public abstract class BaseMigrator implements Migrator
{
    /**
     * No to version is set here. Each subclass supplies its own getToVersion.
     */
    public static final String VERSION_FROM = "3.0.2.0";

    @Override
    public String getFromVersion()
    {
        return VERSION_FROM;
    }
}
