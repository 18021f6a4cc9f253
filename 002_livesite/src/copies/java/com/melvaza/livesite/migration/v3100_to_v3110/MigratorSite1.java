package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

public class MigratorSite1 extends BaseMigrator
{
  public final static String VERSION_FROM = "3.1.1.0";
  public final static String VERSION_TO = "3.1.1.0.1";
  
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
    Element el = root.element("IsOptimostEnabled");
    // Only a missing element is added, and it is empty. An existing one keeps its text, so running
    // this twice changes nothing.
    if (null == el) {
      root.addElement("IsOptimostEnabled");
    }
    return root;
  }
}
