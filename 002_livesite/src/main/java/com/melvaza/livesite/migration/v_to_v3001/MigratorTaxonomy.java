package com.melvaza.livesite.migration.v_to_v3001;

import org.dom4j.Element;

public class MigratorTaxonomy extends BaseMigrator{
    /**
     * @param poRoot root element
     * @return the root element, unchanged
     */
	public Element migrate(Element poRoot){
		// This step changes nothing here, so the input element is returned as is.
		return poRoot;
	}
}
