package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

public class MigratorSite1 extends BaseMigrator {
	public static final String VERSION_FROM = "3.1.1.0";
	public static final String VERSION_TO = "3.1.1.0.1";
	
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
		Element el = root.element("IsOptimostEnabled");
		// An existing element keeps its text.
		if (null == el) {
			root.addElement("IsOptimostEnabled");
		}
		return root;
	}
}
