package com.melvaza.livesite.migration.v3110_to_v3120;

import com.melvaza.livesite.migration.Migrator;

/**
 * Versions and migrate are left entirely to subclasses.
 */
public abstract class BaseMigrator implements Migrator
{
}
