package com.melvaza.livesite.migration.v7010_to_v7200;

import com.melvaza.livesite.migration.Migrator;

/**
 * Versions and migrate are left entirely to subclasses.
 */
public abstract class BaseMigrator implements Migrator
{
}
