package com.melvaza.livesite.migration.v3001_to_v3020;

import org.dom4j.Element;

/**
 * Migrator class for Taxonomy XML
 */
public class MigratorTaxonomy extends BaseMigrator {

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        // Taxonomy XML has no changes in this step and passes through as is.
        return root;
    }

}
