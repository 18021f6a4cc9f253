/*
 * Parses a page XML file into a `RuntimePage`. The document root is first passed through
 * `AdaptiveMigrationFactory.migrate`. `convertXMLToPage` then fills a container list and a
 * component table from each `Page_Content/Component` and returns `PageProperties` built from
 * `Page_Display_Properties`. Small helpers read the `Version`, `Module`, `Forms` and
 * `Page_Variants` children, and the results go to the `RuntimePage` constructor.
 */
package com.melvaza.livesite.model.page;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;
import com.melvaza.livesite.runtime.model.page.RuntimeEUForm;
import com.melvaza.livesite.runtime.model.page.RuntimeModule;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXParseException;

/**
 * Only static methods are used here; the protected constructor leaves room for subclasses that
 * call them.
 */
public class RuntimePageConverter {
	
	protected static Log mLogger = LogFactory.getLog(RuntimePageConverter.class);
	
	protected RuntimePageConverter(){
		
	}
	
	/**
	 * Throws `SAXParseException` when the file is not well-formed XML.
	 */
	public static RuntimePage convertXMLToRuntimePage(RequestContext rc, File xml) throws SAXParseException {
		 List containerVector = new ArrayList();
         Hashtable componentHash = new Hashtable();
         Element root = Dom4jUtils.newDocument(xml).getRootElement();
         // Migration runs before any element is read, so every helper sees the migrated structure.
         root = AdaptiveMigrationFactory.migrate(root);
         // Components parsed from a file use `adminMode` false and an empty variant id.
         PageProperties pageProperties = convertXMLToPage(containerVector, componentHash, root, false, "");
 		 // The page id comes from the root's `ID` attribute; a missing attribute yields `null`.
 		 String pageId = root.attributeValue("ID");
 		if(mLogger.isDebugEnabled()){
			mLogger.debug("The pageId from xml:"+pageId);
		}
		RuntimePage rp = new RuntimePage(rc, pageProperties, containerVector, componentHash,pageId,getPageVersionFromXML(root),
											getModuleFromXML(root),getFormsFromXML(root),getPageVariantsFromXML(root));
		return rp;
	}
	
	/**
	 * Utility method for reading PageProperties/Components from page XML.
	 * @param containerVector General storage for containers
	 * @param componentHash General storage for the parsed components
	 * @param xmlPage XML page element to parse
	 */
	protected static PageProperties convertXMLToPage(List containerVector, Hashtable componentHash, Element xmlPage, boolean adminMode, String variantId) {
		PageProperties pageProperties = new PageProperties(xmlPage.element("Page_Display_Properties"));
		
		if(mLogger.isDebugEnabled()){
			mLogger.debug("convertXMLToPage: using variantId " + variantId);
		}
		
		List xmlComponents = xmlPage.selectNodes("Page_Content/Component");
		for (Iterator it = xmlComponents.iterator(); it.hasNext();) {
			Element xmlComponent = (Element) it.next();
			String contID = xmlComponent.attributeValue("ID");
			// The container is built from the component's `ContainerProperties` serialized to a
			// string, and it takes the component element's `ID` both as its own id and as the
			// component it holds.
			RuntimeContainer container = new RuntimeContainer(Dom4jUtils.toString(xmlComponent.element("ContainerProperties")), contID);			
            container.setComponentID(xmlComponent.attributeValue("ID"));
            containerVector.add(container);
			
            RuntimeComponent component = new RuntimeComponent(xmlComponent, variantId, adminMode);
			// Keyed by the component's own ID, so two components with the same ID leave only the
			// later one in the table, while both containers stay in the list.
			componentHash.put(component.getID(), component);
		}
		
		return pageProperties;
	}
	
	/**
	 * Utility method to pull the Version from the PageProperties XML.
	 */
	protected static String getPageVersionFromXML(Element xmlPage) {
		// A page with no `Version` element gets an empty string, not `null`.
		Element el = xmlPage.element("Version");
		if(null != el) {
			return el.getText();
		}
		return "";
	}

	/**
	 * Utility method to pull the Module information from the PageProperties XML.
	 */
	protected static RuntimeModule getModuleFromXML(Element xmlPage) {
		// A page with no `Module` element gets `null`.
		Element mod = xmlPage.element("Module");
		if(null != mod) {
			return RuntimeModule.parseAll(mod);
		}
		return null;
	}

	/**
	 * Utility method to pull list of forms from the PageProperties XML.
	 */
	protected static Map<String, RuntimeEUForm> getFormsFromXML(Element xmlPage) {
		// A page with no `Forms` element gets `null`, not an empty map.
		Element mod = xmlPage.element("Forms");
		if(null != mod) {
			return RuntimeEUForm.parseAll(mod);
		}
		return null;
	}


    /**
     * Utility method to parse the page variants from the page XML.
     */
    protected static List<PageVariant> getPageVariantsFromXML(Element xmlPage) {
        // Unlike the module and forms helpers, this one returns an empty list when there are no
        // variants.
        List<Node> xmlPageVariants = xmlPage.selectNodes("Page_Variants/Variant");
        List<PageVariant> pageVariants = new ArrayList<PageVariant>();
        if (mLogger.isDebugEnabled()) {
			mLogger.debug("parse Page_Variants/Variant number of page variants found : " + xmlPageVariants.size());
		}        
        for (Node pageVariantElement : xmlPageVariants) {
            // Each variant element is parsed into a new `PageVariant`, and the list keeps document
            // order.
            PageVariant pageVariant = new PageVariant();
            pageVariant.parse((Element) pageVariantElement);
            if(mLogger.isDebugEnabled()){
				mLogger.debug("parsed PageVariant " + pageVariant);
			}            
            pageVariants.add(pageVariant);
        }
        return pageVariants;
    }	
}
