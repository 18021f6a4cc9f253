package com.melvaza.livesite.migration.v3020_to_v3100;

import org.dom4j.Element;

/**
 * MigratorTaxonomy
 */
public class MigratorTaxonomy extends BaseMigrator {

    public static final String VERSION_TO = "3.1.0.0";

    /**
     * {@inheritDoc}
     */
    public String getToVersion() {
        return VERSION_TO;
    }

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        // Taxonomy content passes through unchanged. Only the target version moves to 3.1.0.0.
        return root;
    }

}
