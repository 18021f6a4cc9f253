package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.2 to 3.1 SiteMap Migrator</p>
 *
 * <p>Description: This migration doesn't do anything</p>
 *
 * @see BaseMigrator
 */
public class MigratorSiteMap extends BaseMigrator
{
    /**
     * The to version is set per class because BaseMigrator in this package supplies only the from
     * version.
     */
    public static final String VERSION_TO = "3.1.0.0";

    @Override
    public String getToVersion()
    {
        return VERSION_TO;
    }

    /**
     * The site map migration doesn't actually need to do anything
     *
     * @param aContent The element to migrate
     * @return The passed in element
     * @see com.melvaza.livesite.migration.Migrator
     */
    @Override
    public Element migrate(final Element aContent)
    {
        // The content passes through unchanged; only the version pair moves on.
        return aContent;
    }
}
