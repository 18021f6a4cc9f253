package com.melvaza.livesite.migration.v3001_to_v3020;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.0.1 to 3.0.2 Component Migrator</p>
 *
 * <p>Description: This migration doesn't do anything</p>
 *
 * @see BaseMigrator
 */
public class MigratorComponent extends BaseMigrator
{
    /**
     * Identity step: returns the same element, so components pass through unchanged.
     */
    @Override
    public Element migrate(final Element aContent)
    {
        return aContent;
    }
}
