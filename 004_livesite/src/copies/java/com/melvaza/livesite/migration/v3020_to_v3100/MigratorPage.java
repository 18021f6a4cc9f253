package com.melvaza.livesite.migration.v3020_to_v3100;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.system.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * The Class MigratorPage.
 */
public class MigratorPage extends BaseMigrator
{
	/** The Constant VERSION_TO. */
	public static final String VERSION_TO = "3.1.0.0";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.migration.IMigrator#getToVersion()
	 */
	@Override
	public String getToVersion()
	{
		// This target must equal the from-version of the next migrator in the chain, which is
		// 3.1.0.0.
		return VERSION_TO;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.migration.IMigrator#migrate(org.dom4j.Element)
	 */
	public Element migrate(Element root)
	{

		// page display properties
		Element ePageDisplayProperties = root.element("Page_Display_Properties");
		// Each structural element is created only when absent, so running this again on a migrated
		// page adds nothing twice.
		if (null == ePageDisplayProperties)
		{
			ePageDisplayProperties = root.addElement("Page_Display_Properties");
		}

		Element eControllers = ePageDisplayProperties.element("Controllers");
		if (null == eControllers)
		{
			eControllers = ePageDisplayProperties.addElement("Controllers");
		}

		Element eController = eControllers.element("Pre");
		if (null == eController)
		{
			// Empty Pre and Post elements are added only if missing. Existing ones keep their
			// content.
			eControllers.addElement("Pre");
		}

		eController = eControllers.element("Post");
		if (null == eController)
		{
			eControllers.addElement("Post");
		}

		Element ePageContent = root.element("Page_Content");
		if (null == ePageContent)
		{
			ePageContent = root.addElement("Page_Content");
		}

		Element eContainerProperties = ePageContent.element("ContainerProperties");
		Element eRenderInRuntime;
		if (null == eContainerProperties)
		{
			eContainerProperties = ePageContent.addElement("ContainerProperties");
			eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
			// RenderInRuntime is set to true only when newly created. An existing value is left
			// unchanged.
			eRenderInRuntime.setText(Constants.TRUE);
		}
		else
		{
			eRenderInRuntime = eContainerProperties.element("RenderInRuntime");
			if (null == eRenderInRuntime)
			{
				eRenderInRuntime = eContainerProperties.addElement("RenderInRuntime");
				eRenderInRuntime.setText(Constants.TRUE);
			}
		}

		/*
		 * Any component that points to a page that is not a page template is reset to point at zero.
		 */
		// add Page Template Ids into set for look up
		Set pageTemplateIds = new HashSet();
		List<Element> xmlPageTemplates = root.selectNodes("PageTemplates/PageTemplate");
		for (Element xmlPageTemplate : xmlPageTemplates)
		{
			// IDs come from direct PageTemplates/PageTemplate children. A template without an ID
			// attribute adds null to the set.
			pageTemplateIds.add(xmlPageTemplate.attributeValue("ID"));
		}

		// look up component attribute pageid to see if it was added to PageTemplates node
		List<Element> xmlComponents = root.selectNodes("Page_Content/Component");
		for (Element component : xmlComponents)
		{
			component = AdaptiveMigrationFactory.migrate(component);

			String componentPageId = component.attributeValue("PageID");

			// A component is pointed at "0" when its PageID is missing or not in the set. With no
			// templates, every component gets "0".
			if (!pageTemplateIds.contains(componentPageId))
			{
				component.addAttribute("PageID", "0");
			}
		}

		return root;
	}
}
