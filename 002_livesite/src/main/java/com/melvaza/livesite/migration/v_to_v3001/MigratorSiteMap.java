package com.melvaza.livesite.migration.v_to_v3001;

import org.dom4j.Element;

public class MigratorSiteMap extends BaseMigrator{
    /**
     * @param poRoot root element
     * @return migrated element
     */
    public Element migrate(Element poRoot){
		// This step changes nothing here, so the input element is returned as is.
		return poRoot;
	}
}
