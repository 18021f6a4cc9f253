/*
 * Passes every Component under the root's Page_Content to AdaptiveMigrationFactory.migrate, then
 * returns the root it was given.
 */
package com.melvaza.livesite.migration.v3010_to_v3020;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;

/**
 * The Class MigratorPage.
 */
public class MigratorPage extends BaseMigrator
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.migration.IMigrator#migrate(org.dom4j.Element)
	 */
	public Element migrate(Element root)
	{
		// The annotation only silences the warning from casting the untyped list that selectNodes
		// returns; when no node matches, the list is empty and the loop is skipped.
		@SuppressWarnings("unchecked")
		List<Element> components = (List<Element>) root.selectNodes("Page_Content/Component");
		for (Element component : components)
		{
			component = AdaptiveMigrationFactory.migrate(component);
		}

		return root;
	}
}
