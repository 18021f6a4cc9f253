package com.melvaza.livesite.migration.v3100_to_v3110;

import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.util.List;

import org.dom4j.Element;

public class MigratorPage extends BaseMigrator
{
	public final static String VERSION_FROM = "3.1.0.0";
	public final static String VERSION_TO = "3.1.1.0";
	
  public String getFromVersion()
  {
    return VERSION_FROM;
  }

  public String getToVersion()
  {
    return VERSION_TO;
  }

	public Element migrate(Element root)
	{	
	  // Each Component directly under Page_Content goes through AdaptiveMigrationFactory. The page
	  // root itself is not altered here.
	  List<Element> components = root.selectNodes("Page_Content/Component");
	  for (Element component : components) {
	    component = AdaptiveMigrationFactory.migrate(component);
	  }
	  return root;
	}	
}
