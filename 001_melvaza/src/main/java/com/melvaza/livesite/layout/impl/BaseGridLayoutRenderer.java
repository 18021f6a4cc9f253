package com.melvaza.livesite.layout.impl;

import com.melvaza.livesite.layout.CanvasIfc;
import com.melvaza.livesite.layout.GridLayoutRendererIfc;
import com.melvaza.livesite.model.embeddedlayout.GridLayoutConfiguration;
import com.melvaza.livesite.model.rendering.Layout;
import com.melvaza.livesite.runtime.model.page.RuntimeContainer;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Abstract base class for grid layout transformation. Placeholder for common
 * methods and attributes.
 */
public abstract class BaseGridLayoutRenderer implements GridLayoutRendererIfc {

	/**
	 * Uses getClass(), so log output is categorised under the concrete subclass rather than this
	 * base class.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	// output elements
	protected static final String ELEMENT_OUTPUT = "Output";
	protected static final String ELEMENT_CSS_FILE = "CssFile";
	protected static final String ELEMENT_JS_FILE = "JsFile";

	private static final String FILE_EXTENSION_CSS = ".css";
	private static final String FILE_EXTENSION_JS = ".js";

	/**
	 * Element ids are this prefix followed by the component id, e.g. component "42" becomes
	 * "iw_comp42"; the reverse conversions strip the prefix by length.
	 */
	public static final String COMPONENT_ID_PREFIX = "iw_comp";
	public static final String PLACEHOLDER_ID_PREFIX = "iw_placeholder";

	protected GridLayoutConfiguration layoutConfiguration;

	protected BaseGridLayoutRenderer(GridLayoutConfiguration layoutConfiguration) {
		super();
		this.layoutConfiguration = layoutConfiguration;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document getLayout(final String layout, final List<RuntimeContainer> componentsNoRender, final Boolean includeUIFramework) {

		Element layoutElement;
		// A null layout yields an empty body, so Output holds an empty string and the CSS entries
		// are still added.
		if (null == layout) {
			// return empty doc when no layout provided
			org.jsoup.nodes.Document newDocument = org.jsoup.nodes.Document.createShell("");
			layoutElement = newDocument.body();
		} else {
			layoutElement = Jsoup.parseBodyFragment(layout).body();
		}

		// remove the components from the layout which should not be
		// rendered
		for (RuntimeContainer componentToRemove : componentsNoRender) {
			// Only the first element with the derived id is removed; components not present in the
			// layout are skipped.
			Element elemToRemove = layoutElement.select("#" + convertComponentIdToElementId(componentToRemove.getID())).first();
			if (elemToRemove != null) {
				elemToRemove.remove();
			}
		}

		// Result shape: a Layout root holding Output (the body's inner HTML as CDATA), the layout
		// CssFile, then any framework CssFile and JsFile entries.
		final Document layoutDoc = DocumentHelper.createDocument();

		// setup the layout element
		final org.dom4j.Element layoutEl = layoutDoc.addElement("Layout");

		// add the layout html
		layoutEl.addElement(ELEMENT_OUTPUT).addCDATA(layoutElement.html());

		// add the layout css
		layoutEl.addElement(ELEMENT_CSS_FILE).setText(layoutConfiguration.getCssPath());

		// A null flag counts as false.
		if (Boolean.TRUE.equals(includeUIFramework)) {
			// add the selected framework css and js
			attachFrameworkCSS(layoutEl);
		}

		return layoutDoc;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document getLayout(final String layout, final Boolean includeUIFramework) {

		final Element layoutElement = Jsoup.parseBodyFragment(layout).body();

		final Document layoutDoc = DocumentHelper.createDocument();

		// setup the layout element
		final org.dom4j.Element layoutEl = layoutDoc.addElement("Layout");

		// add the layout html
		layoutEl.addElement(ELEMENT_OUTPUT).addCDATA(layoutElement.html());

		// add the layout css
		layoutEl.addElement(ELEMENT_CSS_FILE).setText(layoutConfiguration.getCssPath());

		if (Boolean.TRUE.equals(includeUIFramework)) {
			// add the selected framework css and js
			attachFrameworkCSS(layoutEl);
		}

		return layoutDoc;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Document getLayoutNoContainers(final String layout, final Boolean includeUIFramework) {

		// A null layout is treated as an empty fragment.
		String localLayout = layout != null ? layout : "";

		final Element layoutElement = Jsoup.parseBodyFragment(localLayout).body();

		// empty the elements holding a $COMPONENT marker
		List<Element> componentElems = layoutElement.select("*:containsOwn($COMPONENT)");
		// containsOwn matches only an element's own text, so the element directly holding the
		// marker is emptied while it, its attributes and its ancestors stay.
		for (Element componentElem : componentElems) {
			componentElem.empty();
		}

		final Document layoutDoc = DocumentHelper.createDocument();

		// setup the layout element
		final org.dom4j.Element layoutEl = layoutDoc.addElement("Layout");

		// add the layout html
		layoutEl.addElement(ELEMENT_OUTPUT).addCDATA(layoutElement.html());

		// add the layout css
		layoutEl.addElement(ELEMENT_CSS_FILE).setText(layoutConfiguration.getCssPath());

		if (Boolean.TRUE.equals(includeUIFramework)) {
			// add the selected framework css and js
			attachFrameworkCSS(layoutEl);
		}
		return layoutDoc;
	}

	/**
	 * Append framework css and js elements to a node if a UI framework is
	 * selected as part of a ui framework configuration
	 * 
	 * @param layoutEle
	 */
	public void attachFrameworkCSS(final org.dom4j.Element layoutEle) {
		
		//get the selected ui framework
		final Set<Layout> layouts = Layout.getLayouts();
		
		// Every layout whose grid configuration id equals this renderer's contributes its paths;
		// file order follows the sets' iteration order.
		for (Layout layout : layouts) {
			if (layout.getGridLayoutConfiguration() != null && layoutConfiguration.getId().equals(layout.getGridLayoutConfiguration().getId())) {
				//add selected ui framework css or js
				Set<String> frameworkPaths = layout.getFrameworkPath();
				for (String frameworkPath : frameworkPaths) {
					// The extension check is case-sensitive; paths ending in neither ".css" nor
					// ".js" are skipped.
					if (frameworkPath.endsWith(FILE_EXTENSION_CSS)) {
						layoutEle.addElement(ELEMENT_CSS_FILE).setText(frameworkPath);
					} else if (frameworkPath.endsWith(FILE_EXTENSION_JS)) {
						layoutEle.addElement(ELEMENT_JS_FILE).setText(frameworkPath);
					}
				}
			}
		}
	}
	
	@Override
	public Document getLayout(final CanvasIfc canvas) {
		return null;
	}

	/**
	 * Utility function to convert the realtime component id to document id.
	 * 
	 * @param componentId
	 * @return
	 */
	public static String convertComponentIdToElementId(final String componentId) {
		StringBuilder elementId = new StringBuilder(COMPONENT_ID_PREFIX).append(componentId);

		return elementId.toString();
	}

	/**
	 * Utility function to convert the realtime placeholder id to document id.
	 * 
	 * @param placeholderId
	 * @return
	 */
	public static String convertPlaceHolderIdToElementId(final String placeholderId) {
		return PLACEHOLDER_ID_PREFIX + placeholderId;
	}

	/**
	 * Utility function to convert the document id to a realtime component id.
	 * 
	 * @param elementId
	 * @return
	 */
	public static String convertElementIdToComponentId(final String elementId) {
		// Drops the first seven characters unchecked, so "iw_comp42" gives "42" and a string
		// shorter than the prefix throws.
		return elementId.substring(COMPONENT_ID_PREFIX.length());
	}

	/**
	 * Utility function to convert the document id to a placeholder id.
	 * 
	 * @param elementId
	 * @return
	 */
	public static String convertElementToPlaceHolderId(final String elementId) {
		// Drops the first fourteen characters, e.g. "iw_placeholder7" gives "7".
		return elementId.substring(PLACEHOLDER_ID_PREFIX.length());
	}

}
