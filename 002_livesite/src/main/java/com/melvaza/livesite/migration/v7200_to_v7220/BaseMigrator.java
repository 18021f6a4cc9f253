/*
 * Abstract Migrator base for this step; it adds no members.
 */
package com.melvaza.livesite.migration.v7200_to_v7220;

import com.melvaza.livesite.migration.Migrator;

public abstract class BaseMigrator implements Migrator
{

}
