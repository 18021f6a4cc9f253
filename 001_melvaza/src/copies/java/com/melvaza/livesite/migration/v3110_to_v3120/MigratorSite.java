package com.melvaza.livesite.migration.v3110_to_v3120;

import org.dom4j.Element;

public class MigratorSite extends BaseMigrator {	
	public static final String VERSION_FROM = "3.1.1.0.1";
	public static final String VERSION_TO = "3.1.0.2";
	
	public String getFromVersion() {
        return VERSION_FROM;
    }

    public String getToVersion() {
        return VERSION_TO;
    }

    public Element migrate(final Element root) {
    	Element optimostSecure = root.element("IsOptimostSecure");
		// An existing element keeps its text, so a second run changes nothing.
		if (optimostSecure == null) {
			root.addElement("IsOptimostSecure").setText("false");
		}	
	    return root;
    }
}
