package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

public class MigratorSite0 extends BaseMigrator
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

	/**
	 * This step makes no change to site XML; the element is returned as given.
	 */
	public Element migrate(Element root)
	{
		return root;
	}	
}
