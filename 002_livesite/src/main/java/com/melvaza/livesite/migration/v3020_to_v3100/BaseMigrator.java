package com.melvaza.livesite.migration.v3020_to_v3100;

import com.melvaza.livesite.migration.Migrator;

/**
 * BaseMigrator
 */
public abstract class BaseMigrator implements Migrator {

    public static final String VERSION_FROM = "3.0.2.0";

    /**
     * {@inheritDoc}
     */
    public String getFromVersion() {
        return VERSION_FROM;
    }

}
