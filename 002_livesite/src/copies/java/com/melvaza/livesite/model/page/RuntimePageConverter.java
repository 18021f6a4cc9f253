package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.xml.sax.SAXParseException;

/**
 * Class is used to support migration and construction of runtime pages
 * from the XML files
 */
public class RuntimePageConverter {

  protected RuntimePageConverter() {
  }

  /**
   * This converts xml files to runtime pages.
   */
  public static RuntimePage convertXMLToRuntimePage(RequestContext rc, File xml)
    throws SAXParseException {
    List containerVector = new ArrayList();
    Hashtable componentHash = new Hashtable();
    Element root= Dom4jUtils.newDocument(xml).getRootElement();
    //use the migration factory to correctly migrate the XML
    root = AdaptiveMigrationFactory.migrate(root);
    // Runtime pages are always built with admin mode off.
    PageProperties pageProperties =
      convertXMLToPage(containerVector, componentHash, root,false);
    return new RuntimePage(rc, pageProperties, containerVector,
                           componentHash);
  }

  /**
   * Reads the page XML and creates runtime containers and components to match.
   * The admin mode flag is passed on to each component.
   */
  protected static PageProperties convertXMLToPage(List containerVector, Hashtable componentHash, Element xmlPage, boolean adminMode) {
    // Uses the page's live Page_Display_Properties element, not a copy. If the page has none, the
    // PageProperties holds null and its accessors fail.
    PageProperties pageProperties = new PageProperties(
        xmlPage.element(PageProperties.ELEMENT));

    // Each Component under Page_Content yields one container, added to the list in document order,
    // and one component stored under its ID.
    List xmlComponents = xmlPage.selectNodes("Page_Content/Component");
    Iterator it = xmlComponents.iterator();
    while(it.hasNext()) {
      //get attributes
      Element xmlComponent = (Element) it.next();
      //get components properties - the component id
      String contID = xmlComponent.attributeValue("ID");
      //get container properties info
      RuntimeContainer container = new RuntimeContainer(Dom4jUtils.toString(xmlComponent.element("ContainerProperties")), contID);
      container.setComponentID(xmlComponent.attributeValue("ID"));
      containerVector.add(container);
      //create the component and load its properties
      RuntimeComponent component = new RuntimeComponent(xmlComponent, adminMode);
      componentHash.put(component.getID(),component);
    }
    return pageProperties;
  }
}
