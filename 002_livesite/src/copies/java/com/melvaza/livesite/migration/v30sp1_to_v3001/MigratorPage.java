/*
 * Page migration for 3.0sp1 to 3.0.0.1. Each Component element directly under Page_Content is
 * passed to AdaptiveMigrationFactory.migrate, and the same page root is returned.
 */
package com.melvaza.livesite.migration.v30sp1_to_v3001;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;

public class MigratorPage extends BaseMigrator
{
	public Element migrate(Element root)
	{
    List<Element> components = root.selectNodes("Page_Content/Component");
    for (Element component : components) {
      component = AdaptiveMigrationFactory.migrate(component);
    }		
		return root;
	}

}
