/*
 * Site XML needs no change in this step; migrate returns the given root as is.
 */
package com.melvaza.livesite.migration.v3000_to_v3010;

import org.dom4j.Element;

/**
 * Migrator for Site XML
 */
public class MigratorSite extends BaseMigrator {

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        return root;
    }
}
