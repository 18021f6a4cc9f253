package com.melvaza.livesite.migration.v3000_to_v3010;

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
		// Each component is migrated first. Then its ContainerProperties and the first Segment's
		// Properties and Data get Changed="false". If any of those children is missing, this
		// throws NullPointerException.
		List<Element> components = (List) root.selectNodes("Page_Content/Component");
		for (Element component : components)
		{
			component = AdaptiveMigrationFactory.migrate(component);

			// add Changed attribute to container properties
			component.element("ContainerProperties").addAttribute("Changed", Boolean.FALSE.toString());

			// add Changed attribute to Properties & Data elements of segment
			Element segmentElement = component.element("Segments").element("Segment");
			segmentElement.element("Properties").addAttribute("Changed", Boolean.FALSE.toString());
			segmentElement.element("Data").addAttribute("Changed", Boolean.FALSE.toString());
		}

		return root;
	}
}
