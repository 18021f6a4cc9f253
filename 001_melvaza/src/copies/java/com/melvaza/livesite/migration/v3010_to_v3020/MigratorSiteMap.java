package com.melvaza.livesite.migration.v3010_to_v3020;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.1 to 3.0.2 SiteMap Migrator</p>
 *
 * <p>Description: This migration doesn't do anything</p>
 *
 * @see BaseMigrator
 */
public class MigratorSiteMap extends BaseMigrator
{
    /**
     * The site map migration doesn't actually need to do anything
     *
     * @param aContent The element to migrate
     * @return The passed in element
     */
    @Override
    public Element migrate(final Element aContent)
    {
        // Identity step: the same element comes back unchanged.
        return aContent;
    }
}
