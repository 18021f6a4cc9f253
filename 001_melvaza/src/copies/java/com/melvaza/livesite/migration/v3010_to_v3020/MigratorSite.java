package com.melvaza.livesite.migration.v3010_to_v3020;

import org.dom4j.Element;

/**
 * <p>Title: Livesite 3.0.1 to 3.0.2 Site Migrator</p>
 *
 * <p>Description: This migration doesn't do anything</p>
 *
 */
public class MigratorSite extends BaseMigrator
{
    /**
     * This method effectively migrates nothing.  We don't need to do anything to
     * the site.
     *
     * @param aContent Element from a .WCM file
     * @return The unaltered passed in element
     * @see BaseMigrator
     */
    @Override
    public Element migrate(final Element aContent)
    {
        // Identity step, so the site has a migrator for this version pair.
        return aContent;
    }
}
