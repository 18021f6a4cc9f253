package com.melvaza.livesite.migration.v30sp1_to_v3001;

import org.dom4j.Element;

public class MigratorComponent extends BaseMigrator
{
	/**
	 * Component XML needs no structural change for this step; the element is returned as given.
	 */
	public Element migrate(Element root)
	{
		return root;
	}

}
