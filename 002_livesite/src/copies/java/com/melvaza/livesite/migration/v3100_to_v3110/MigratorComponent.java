package com.melvaza.livesite.migration.v3100_to_v3110;

import org.dom4j.Element;

public class MigratorComponent extends BaseMigrator
{
  private final static String VERSION_FROM = "3.1.0.0";
  private final static String VERSION_TO = "3.1.1.0";
  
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
    Element props = root.element("Properties");
    convertReplicantSource(props, "_P");
    
    Element data = root.element("Data");
    convertReplicantSource(data, "_D");
    
    addComponentSegmentHierarchy(root, data, props);
    
    // An existing Description is kept, and only a missing one is added, empty.
    if (null == root.element("Description")) {
      root.addElement("Description");
    }
    return root;
  }  
}
