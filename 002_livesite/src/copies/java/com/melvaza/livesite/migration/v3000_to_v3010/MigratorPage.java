package com.melvaza.livesite.migration.v3000_to_v3010;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;

public class MigratorPage extends BaseMigrator {

	/**
	 * {@inheritDoc}
	 */
	public Element migrate(final Element root) {
		final List<Element> components = root.selectNodes("Page_Content/Component");
		for(Element component : components) {
			// Migrate each /Page_Content/Component through the component migrators
			component = AdaptiveMigrationFactory.migrate(component);
			// The component must go through the factory first. It must also have
			// ContainerProperties and Segments/Segment with Properties and Data. A missing one
			// throws NullPointerException.
			component.element("ContainerProperties").addAttribute("Changed", Boolean.FALSE.toString());
			// Get /Component/Segments/Segment element
			final Element segmentElement = component.element("Segments").element("Segment");
			// Add changed attribute in /Component/Segments/Segment/Properties element
			segmentElement.element("Properties").addAttribute("Changed", Boolean.FALSE.toString());
			// Add changed attribute in Component/Segments/Segment/Data element
			segmentElement.element("Data").addAttribute("Changed", Boolean.FALSE.toString());
		}
		return root;
	}
}
