package com.melvaza.livesite.migration.v3100_to_v3110;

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

		// The relative path matches Component children of each Page_Content child of root; the
		// cast is needed because selectNodes returns an untyped list.
		List<Element> components = (List<Element>) root.selectNodes("Page_Content/Component");
		for (Element component : components)
		{
			component = AdaptiveMigrationFactory.migrate(component);
		}

		return root;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.migration.IMigrator#getFromVersion()
	 */
	@Override
	public String getFromVersion()
	{
		return VERSION_FROM;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melvaza.livesite.migration.IMigrator#getToVersion()
	 */
	@Override
	public String getToVersion()
	{
		return VERSION_TO;
	}

	/** The Constant VERSION_FROM. */
	public static final String VERSION_FROM = "3.1.0.0";

	/** The Constant VERSION_TO. */
	public static final String VERSION_TO = "3.1.1.0";
}
