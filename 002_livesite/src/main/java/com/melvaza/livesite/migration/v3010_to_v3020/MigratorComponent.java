package com.melvaza.livesite.migration.v3010_to_v3020;

import org.dom4j.Element;

/**
 * Migrator for Component XML
 */
public class MigratorComponent extends BaseMigrator {

	/**
	 * {@inheritDoc}
	 */
	public Element migrate(final Element root) {
		// Component XML has no changes in this step and passes through unchanged.
		return root;
	}
}
