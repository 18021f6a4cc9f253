package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

/**
 * Component migrator for changes from 3100 to 3110.
 */
public class MigratorComponent extends BaseMigrator {
	/**
	 * Adds an empty Description only when none exists, so running this step twice still leaves a
	 * single Description element.
	 */
	private static final String VERSION_FROM = "3.1.0.0";
	private static final String VERSION_TO = "3.1.1.0";
	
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
		Element props = root.element("Properties");
		
		// fix replicants
		convertReplicantSource(props, "_P");
		
		// add data
		Element data = root.element("Data");
		convertReplicantSource(data, "_D");
		
		// add component segment hierarchy for rules for adaptive components
		addComponentSegmentHierarchy(root, data, props);
				
		// Checked after the segment hierarchy is added, and only a missing Description is created;
		// an existing one keeps its text.
		if (null == root.element("Description")) {
			root.addElement("Description");
		}
		
		return (root);
	}	
}
