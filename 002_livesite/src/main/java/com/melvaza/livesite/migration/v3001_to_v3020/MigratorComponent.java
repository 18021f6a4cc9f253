/*
 * Component XML passes through this step unchanged; migrate returns its argument.
 */
package com.melvaza.livesite.migration.v3001_to_v3020;

import org.dom4j.Element;

public class MigratorComponent extends BaseMigrator {

    /**
     * {@inheritDoc}
     */
    public Element migrate(final Element root) {
        return root;
    }
}
