package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.xml.sax.SAXParseException;

/**
 * Converts XML elements to plain Pages before sending them to the
 * Runtime.
 */
public class RuntimePageConverter {
   /**
    * Logger
    */
   protected static Log mLogger = LogFactory.getLog(RuntimePageConverter.class);

   /**
    * Not meant to be instantiated directly.
    */
   protected RuntimePageConverter() {

   }

   /**
    * Converts an XML file into a RuntimePage object
    * 
    * @param rc
    *           the request context
    * @param xml
    *           the XML file
    * @return the RuntimePage object
    * @throws SAXParseException
    */
   public static RuntimePage convertXMLToRuntimePage(RequestContext rc,
         File xml) throws SAXParseException {
      List containerVector = new ArrayList();
      Hashtable componentHash = new Hashtable();
      Element root = Dom4jUtils.newDocument(xml).getRootElement();

      // Migration runs before any child is read, and root is reassigned to whatever element
      // migrate returns. All reads below therefore see the migrated tree.
      root = AdaptiveMigrationFactory.migrate(root);

      // convert the Page XML content to a set of Objects:
      PageProperties pageProperties = convertXMLToPage(containerVector,
            componentHash, root, false);

      // get the id if it is defined otherwise get it null
      String pageId = root.attributeValue("ID");

      if (mLogger.isDebugEnabled()) {
         mLogger.debug("The pageId from xml:" + pageId);
      }

      // pageId is null when the ID attribute is absent. The version becomes "" and the module null
      // when their elements are missing.
      RuntimePage rp = new RuntimePage(rc, pageProperties, containerVector,
            componentHash, pageId, getPageVersionFromXML(root),
            getModuleFromXML(root));

      return rp;
   }

   /**
    * Converts XMl Content and creates hashes and vectors of its objects
    * 
    * @param containerVector
    *           the containers vector
    * @param componentHash
    *           the components hash table
    * @param xmlPage
    *           the XML element
    * @param adminMode
    *           true if the mode is admin mode
    * @return PageProperties
    */
   protected static PageProperties convertXMLToPage(List containerVector,
         Hashtable componentHash, Element xmlPage, boolean adminMode) {
      // convert all of the objects in the xml page and put them in the various
      // data structures...
      PageProperties pageProperties = new PageProperties(xmlPage
            .element(PageProperties.ELEMENT));

      // Only direct Component children of Page_Content are read. A page with none yields an empty
      // list and table.
      List xmlComponents = xmlPage.selectNodes("Page_Content/Component");
      Iterator it = xmlComponents.iterator();

      while (it.hasNext()) {
         Element xmlComponent = (Element) it.next();

         // The container and its component are both identified by the same ID attribute.
         String contID = xmlComponent.attributeValue("ID");
         RuntimeContainer container = new RuntimeContainer(Dom4jUtils
               .toString(xmlComponent.element("ContainerProperties")),
               contID);

         container.setComponentID(xmlComponent.attributeValue("ID"));

         // Containers are kept in document order. Components are keyed by their own getID() value.
         containerVector.add(container);

         RuntimeComponent component = new RuntimeComponent(xmlComponent,
               adminMode);

         componentHash.put(component.getID(), component);
      }

      return pageProperties;
   }

   /**
    * Extracts the page version from XML. Returns empty string if the version is
    * not defined
    * 
    * @param xmlPage
    *           the XML Element
    * @return the page version
    */
   protected static String getPageVersionFromXML(Element xmlPage) {

      // A missing Version element leaves this empty string rather than null.
      String pageVer = "";
      // get the version element if defined, otherwise get null
      Element el = xmlPage.element("Version");

      // if el is null this will be "".
      if (null != el)
         pageVer = el.getText();

      return pageVer;
   }

   /**
    * Creates the RuntimeModule from the XML Element
    * 
    * @param xmlPage the XML Element
    * @return a RuntimeModule Object, or null if there is no module element
    */
   protected static RuntimeModule getModuleFromXML(Element xmlPage) {
      Element mod = xmlPage.element("Module");

      // if a module element was found, parse it, otherwise return null
      if (null != mod) {
         // Returns null when there is no Module element.
         return RuntimeModule.parseAll(mod);
      } else {
         return null;
      }
   }
}
