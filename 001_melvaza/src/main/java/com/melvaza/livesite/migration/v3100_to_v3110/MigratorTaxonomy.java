package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

public class MigratorTaxonomy extends BaseMigrator {
	public static final String VERSION_FROM = "3.1.0.0";
	public static final String VERSION_TO = "3.1.1.0";
	
	@Override
	public String getFromVersion() {
		return (VERSION_FROM);
	}

	@Override
	public String getToVersion() {
		return (VERSION_TO);
	}
	
	@Override
	public Element migrate(Element root) {
		// Passing null as the value makes dom4j delete the attribute, so a root without one passes
		// through unchanged.
		root.addAttribute("version", null);
		return root;
	}
}
