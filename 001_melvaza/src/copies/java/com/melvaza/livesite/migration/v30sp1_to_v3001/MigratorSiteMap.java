package com.melvaza.livesite.migration.v30sp1_to_v3001;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0SP1 to 3.0.0.1 SiteMap Migrator</p>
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
