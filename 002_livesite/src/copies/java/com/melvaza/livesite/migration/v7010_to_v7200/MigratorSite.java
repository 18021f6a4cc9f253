package com.melvaza.livesite.migration.v7010_to_v7200;

import org.dom4j.Element;

public class MigratorSite extends BaseMigrator
{
  public final static String VERSION_FROM = "7.0.1.0";
  public final static String VERSION_TO = "7.2.0.0";
  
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
    Element g11n = root.element("Globalization");
    // An existing Globalization is left untouched, even if it lacks Locale or MasterSite.
    if (g11n == null) {
      g11n = root.addElement("Globalization");
      g11n.addElement("Locale");
      
      // The site's own ID becomes the master site Id. If the root has no ID attribute, the value
      // is null and dom4j adds no Id attribute.
      String id = root.attributeValue("ID");
      g11n.addElement("MasterSite").addAttribute("Id", id);
    }
    
    // Deployment is optional. When present, only a missing TargetName is filled, with
    // "LiveSiteRuntime".
    Element deployment = root.element("Deployment");
    if (deployment != null) {
      Element targetName = deployment.element("TargetName");
      if (targetName == null) {
        deployment.addElement("TargetName").setText("LiveSiteRuntime");
      }
    }
    
    return root;
  }
}
