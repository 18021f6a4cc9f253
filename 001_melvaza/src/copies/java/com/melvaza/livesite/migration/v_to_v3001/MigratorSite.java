/*
 * Returns the root unchanged and keeps the inherited versions, empty to 3.0.0.1.
 */
package com.melvaza.livesite.migration.v_to_v3001;

import org.dom4j.Element;

public class MigratorSite extends BaseMigrator {
	@Override
	public Element migrate(Element root) {
		return root;
	}
}
