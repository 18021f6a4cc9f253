package com.melvaza.livesite.migration.v3000_to_v3010;

import org.dom4j.Element;

/**
 * Migrator for Site Map XML
 */
public class MigratorSiteMap extends BaseMigrator {

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        // Site map XML has no changes in this step and passes through as is.
        return root;
    }

}
