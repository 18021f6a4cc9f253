package com.melvaza.livesite.migration.v3110_to_v3120;

import org.dom4j.Element;

public class MigratorSite extends BaseMigrator
{
  public final static String VERSION_FROM = "3.1.1.0.1";
  public final static String VERSION_TO = "3.1.0.2";
  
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
    Element optimostSecure = root.element("IsOptimostSecure");
    // An existing IsOptimostSecure keeps its value, whatever it is, so a rerun changes nothing.
    if (optimostSecure == null) {
      root.addElement("IsOptimostSecure").setText("false");

    }
    return root;
  }
}
