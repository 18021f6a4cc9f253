/*
 * Empty base for this package's migrators, and subclasses supply the versions and migrate.
 */
package com.melvaza.livesite.migration.v3120_to_v7010;

import com.melvaza.livesite.migration.Migrator;

public abstract class BaseMigrator implements Migrator
{
}
