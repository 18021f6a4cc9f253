package com.melvaza.livesite.migration.v3120_to_v7010;

import com.melvaza.livesite.runtime.ApplicationType;

import org.dom4j.Element;

public class MigratorSite extends com.melvaza.livesite.migration.v3110_to_v3120.BaseMigrator {	
	public static final String VERSION_FROM = "3.1.0.2";
	public static final String VERSION_TO = "7.0.1.0";
	
	public String getFromVersion() {
        return VERSION_FROM;
    }

    public String getToVersion() {
        return VERSION_TO;
    }

    public Element migrate(final Element root) {
    	Element applicationType = root.element("ApplicationType");
		// Any existing ApplicationType is kept unchanged, so repeated runs add no second element.
		if (applicationType == null) {
			root.addElement("ApplicationType").setText(ApplicationType.java.toString());
		}		
	    return root;
    }
}
