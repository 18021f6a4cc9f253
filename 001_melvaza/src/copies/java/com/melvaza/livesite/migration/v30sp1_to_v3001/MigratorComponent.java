package com.melvaza.livesite.migration.v30sp1_to_v3001;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0SP1 to 3.0.0.1 Component Migrator</p>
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
