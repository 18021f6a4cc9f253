package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;
import org.jaxen.SimpleVariableContext;

/**
 * Read-Only Site Map data. Holds site map XML and provides access to its components.
 * 
 */
public class ReadOnlySiteMapXml extends ReadOnlyNodeTreeXml {
	private static final long serialVersionUID = 1L;

	/**
	 * Site-map root element
	 */
	public static final String ELEMENT = "site-map";

	/**
	 * Segment element
	 */
	public static final String ELEMENT_SEGMENT = "segment";

	/**
	 * Segments element
	 */
	public static final String ELEMENT_SEGMENTS = "segments";

	/**
	 * Site element
	 */
	public static final String ELEMENT_SITE = "site";	

	/**
	 * Site alias
	 */
	public static final String ELEMENT_ALIAS = "alias";

	/**
	 * Element for site aliases
	 */
	public static final String ELEMENT_ALIASES = "aliases";

	/**
	 * Node link
	 */
	public static final String ELEMENT_LINK = "link";

	/**
	 * Node value
	 */
	public static final String ELEMENT_VALUE = "value";

	/**
	 * Node relative path
	 */
	public static final String ELEMENT_RELATIVE_PATH = "relative-path";

	/**
	 * Node query string
	 */
	public static final String ELEMENT_QUERY_STRING = "query-string";

	/**
	 * Node query string parameter 
	 */
	public static final String ELEMENT_QS_PARAM = "parameter";

	/**
	 * Node query string parameter name
	 */
	public static final String ELEMENT_QS_NAME = "name";

	/**
	 * Node query string parameter value
	 */
	public static final String ELEMENT_QS_VALUE = "value";

	/**
	 * Segment default
	 */
	public static final String ATTR_DEFAULT = "default";

	/**
	 * Node master id
	 */
	public static final String ATTR_MASTER_ID = "masterId";

	/**
	 * True if the Node is linked to its master
	 */
	public static final String ATTR_LINKED_TO_MASTER = "linkedToMaster";

	/**
	 * Segment rule name
	 */
	public static final String ATTR_RULE_NAME = "rule-name";

	/**
	 * Segment priority
	 */
	public static final String ATTR_PRIORITY = "priority";

	/**
	 * Node "visible in breadcrumbs" attribute 
	 */
	public static final String ATTR_VISIBLE_IN_BREADCRUMBS = "visible-in-breadcrumbs";

	/**
	 * Node "visible in sitemap" attribute
	 */
	public static final String ATTR_VISIBLE_IN_SITEMAP = "visible-in-sitemap";

	/**
	 * Node "custom" attribute
	 */
	public static final String ATTR_CUSTOM = "custom";

	/**
	 * QS data preserve flag
	 */
	public static final String ATTR_QS_PRESERVE = "preserve-qs-data";

	/**
	 * Link type
	 */
	public static final String ATTR_LINK_TYPE = "type";

	/**
	 * Target window for the link
	 */
	public static final String ATTR_LINK_TARGET = "target";

	/**
	 * Link to other part of the site
	 */
	public static final String LINK_TYPE_DIR = "dir";

	/**
	 * Link to page outside the site
	 */
	public static final String LINK_TYPE_URL = "url";

	/**
	 * Link to a page on the site
	 */
	public static final String LINK_TYPE_PAGE = "page";

	/**
	 * No link
	 */
	public static final String LINK_TYPE_NONE = "none";

	/**
	 * Available segments
	 */
	protected final Map<String, SiteSegment> mSegments = new HashMap<String, SiteSegment>();

	/**
	 * Constant for default segment
	 */
	protected static final SiteSegment DEFAULT_SEGMENT = new SiteSegment(Segment.DEFAULT, null, true, -1);

	/**
	 * Constant for unknown segments
	 */
	protected static final SiteSegment UNKNOWN_SEGMENT = new SiteSegment(new Segment("-1", new String("UNKNOWN"), "There was an error loading this segment.", -1), null, true, -1);

	/**
	 * Constructor. Collects the non-default segments declared under the root element.
	 * @param document Site map XML
	 */
	public ReadOnlySiteMapXml(Document document, String vPath) {
		super(document, vPath);
		// Only direct children of the root are read. Segments marked default="true" are skipped,
		// so mSegments never holds a default segment.
		for (Iterator it = mDocument.getRootElement().elementIterator("segment"); it.hasNext();) {
			Element element = (Element) it.next();
			if (!Boolean.TRUE.toString().equals(element.attributeValue("default"))) {
				// A missing rule-name falls back to the unknown segment's name, and the
				// description is always the unknown segment's. The priority attribute is required:
				// missing or non-numeric text makes parseInt throw NumberFormatException.
				Segment segment = new Segment(element.attributeValue("id"), element.attributeValue(ATTR_RULE_NAME,
						UNKNOWN_SEGMENT.getSegment().getName()), UNKNOWN_SEGMENT.getSegment().getDescription(), Integer
						.parseInt(element.attributeValue(ATTR_PRIORITY)));
				// Boolean.valueOf accepts "true" in any case, and a missing enabled attribute
				// gives false.
				SiteSegment siteSegment = new SiteSegment(segment, null, Boolean.valueOf(element.attributeValue("enabled")).booleanValue(), Integer
						.parseInt(element.attributeValue(ATTR_PRIORITY)));
				// Keyed by segment id, so a later segment with the same id replaces the earlier
				// one.
				mSegments.put(segment.getId(), siteSegment);
			}
		}	
	}

	/**
	 * Constructor
	 * @param document Node tree XML as string
	 */
	public ReadOnlySiteMapXml(String document, String vPath) {
		this(Dom4jUtils.newDocument(document), vPath);
	}

	/**
	 * Adds UI copies of the element's children to the output root; segments are handled separately.
	 * @param element
	 * @param uiId
	 * @param outRoot
	 */
	protected void getChildrenForUi(Element element, String uiId, Element outRoot) {
		// Segment elements get their own listing; all other elements go to the parent class.
		if (ELEMENT_SEGMENT.equals(element.getName())) {
			getSegmentChildrenForUi(element, uiId, outRoot);
		} else {
			super.getChildrenForUi(element, uiId, outRoot);
		}
	}

	/**
	 * Adds UI copies of the segment's nodes to the output root.
	 * @param segment
	 * @param uiId
	 * @param outRoot
	 */
	protected void getSegmentChildrenForUi(Element segment, String uiId, Element outRoot) {
		Element newSegment = DocumentFactory.getInstance().createElement(ELEMENT_SEGMENT);
		newSegment.addAttribute("id", uiId);
		outRoot.add(newSegment);
		// Only node children are copied. The new segment is attached to outRoot before them, so
		// each copy is already under outRoot when moveNodeToEnd runs with its id.
		for (Iterator it = segment.elementIterator("node"); it.hasNext();) {
			Element child = (Element) it.next();
			Element newChild = createUiCopy(child, uiId);
			newSegment.add(newChild);
			moveNodeToEnd(outRoot, newChild.attributeValue("id"));
		}		
	}

	/**
	 * Creates a UI copy of the element; segments are handled separately.
	 * @param element
	 * @param parentId
	 * @return UI copy of the element
	 */
	protected Element createUiCopy(Element element, String parentId) {
		if (ELEMENT_SEGMENT.equals(element.getName())) {
			return createSegmentUiCopy(element, parentId);
		} else {
			return super.createUiCopy(element, parentId);
		}
	}

	/**
	 * Creates a UI copy of the segment without its nodes, adding the node count and the segment's label, description and relative path.
	 * @param segment
	 * @param parentId
	 * @return UI copy of the segment
	 */
	protected Element createSegmentUiCopy(Element segment, String parentId) {
		String id = segment.attributeValue("id");
		Element newSegment = DocumentFactory.getInstance().createElement(ELEMENT_SEGMENT);
		// All source attributes are copied first, so the id set next overwrites the copied one.
		newSegment.appendAttributes(segment);
		// The UI id is the parent id, the segment id and a colon: parent "42:" and id "7" give
		// "42:7:".
		newSegment.addAttribute("id", parentId + id + ':');
		int childCount = 0;
		// Nodes are only counted, not copied; every other child is copied in full.
		for (Iterator it = segment.elementIterator(); it.hasNext();) {
			Element subelement = (Element) it.next();
			if ("node".equals(subelement.getName())) {
				childCount++;
			} else {
				newSegment.add(subelement.createCopy());
			}
		}
		newSegment.addAttribute("child-count", String.valueOf(childCount));
		// getSegmentInfo falls back to the unknown segment, so segmentInfo is never null here.
		SiteSegment segmentInfo = getSegmentInfo(id);
		// A blank rule name gives an empty label and relative path instead of display names.
		newSegment.addElement("label").setText(StringUtils.isBlank(segmentInfo.getSegment().getName()) ? "" : segmentInfo.getSegment().getDisplayName());
		newSegment.addElement("description").setText(StringUtils.isBlank(segmentInfo.getSegment().getDescription()) ? "" : segmentInfo.getSegment().getDescription());
		// The relative path uses getDisplayName(false), while the label uses getDisplayName().
		newSegment.addElement(ELEMENT_RELATIVE_PATH).setText((StringUtils.isBlank(segmentInfo.getSegment().getName())) ? "" : segmentInfo.getSegment().getDisplayName(false));
		return newSegment;
	}

	/**
	 * Creates a UI copy of the node, adding the type of its link.
	 * @param node
	 * @param parentID
	 * @return UI copy of the node
	 */
	protected Element createNodeUiCopy(Element node, String parentID) {
		Element newNode = super.createNodeUiCopy(node, parentID);
		// The link type is read from the dereferenced element, while the copy above was made from
		// the node as given. With no link element, no type attribute is added.
		node = dereference(node);
		Element link = node.element(ELEMENT_LINK);
		if (link != null) {
			newNode.addAttribute(ATTR_LINK_TYPE, link.attributeValue(ATTR_LINK_TYPE));
		}
		return newNode;
	}

	/**
	 * @param element
	 * @param uiId
	 * @return details document of the element
	 */
	protected Document getDetailsDocument(Element element, String uiId) {
		if (ELEMENT_SEGMENT.equals(element.getName())) {
			return getSegmentDetailsDocument(element, uiId);
		} else {
			return super.getDetailsDocument(element, uiId);
		}
	}

	/**
	 * @param segment
	 * @param uiId
	 * @return document holding the UI copy of the segment
	 */
	public Document getSegmentDetailsDocument(Element segment, String uiId) {
		Document segmentDoc = DocumentFactory.getInstance().createDocument();
		// The parent part of uiId is passed, so the copy's id is rebuilt with the same prefix that
		// createSegmentUiCopy adds.
		segmentDoc.add(createSegmentUiCopy(segment, getParentUiId(uiId)));
		return segmentDoc;
	}

	/**
	 * @param uiId
	 * @return element for the UI ID
	 */
	protected Element getElement(String uiId) {
		// Segment UI ids resolve to segment elements; others go to the parent class.
		if (isSegmentId(uiId)) {
			return getSegment(uiId);
		} else {
			return super.getElement(uiId);
		}
	}

	/**
	 * Gets the available site segments
	 * @return Map of SiteSegment
	 */
	public Map<String, SiteSegment> getSiteSegments() {
		return mSegments;
	}

	/**
	 * Gets the list of all of segments referenced in the site map
	 * @return list of Segment objects
	 */
	public List<Segment> getSegments() {
		// Order follows the HashMap and is not defined. Default segments are never included.
		List l = new ArrayList(mSegments.size());
		for (Iterator it = getSiteSegments().values().iterator(); it.hasNext();) {
			SiteSegment ss = (SiteSegment) it.next();
			l.add(ss.getSegment());
		}
		return l;
	}

	/**
	 * Gets the list of all of segment IDs
	 * @return list of segment IDs
	 */
	public List getSegmentsId() {
		List l = new ArrayList(mSegments.size());
		for (Iterator i = getSiteSegments().values().iterator(); i.hasNext();) {
			SiteSegment ss = (SiteSegment) i.next();
			l.add(ss.getSegment().getId());
		}
		return l;
	}

	/**
	 * Get a list of enabled segments referenced in the site map
	 * @return list of enabled segments
	 */
	public List getEnabledSegments() {
		List l = new ArrayList();
		for (Iterator i = getSiteSegments().values().iterator(); i.hasNext();) {
			SiteSegment ss = (SiteSegment) i.next();
			Segment s = ss.getSegment();
			// This filters on the enabled flag read from the site map into each SiteSegment.
			if (ss.isEnabled()) {
				l.add(s);
			}
		}
		return l;
	}

	/**
	 * Gets the site segment with the given rule name.
	 * @param ruleName
	 * @return SiteSegment, or null if none matches
	 */
	public SiteSegment getSiteSegmentByName(String ruleName) {
		for (SiteSegment siteSegment : mSegments.values()) {
			// ruleName must not be null. With duplicate names, which match is returned depends on
			// HashMap order.
			if (ruleName.equals(siteSegment.getSegment().getName())) {
				return siteSegment;
			}
		}
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Unable to find segment '" + ruleName + "' in available segments: " + mSegments.values());
		}
		return null;
	}

	/**
	 * Gets the site segment with the given ID.
	 * @param id
	 * @return SiteSegment, the unknown segment if none matches
	 */
	public SiteSegment getSegmentInfo(String id) {
		// The default id is checked first because mSegments never holds default segments.
		if (DEFAULT_SEGMENT.getSegment().getId().equals(id)) {
			return DEFAULT_SEGMENT;
		}
		SiteSegment segment = mSegments.get(id);
		if (segment == null) {
			// The unknown segment is a shared static instance, so callers must not change it.
			segment = UNKNOWN_SEGMENT;
		}
		return segment;
	}

	/**
	 * @param segment
	 * @return SiteSegment for the segment element
	 */
	protected SiteSegment getSegmentInfo(Element segment) {
		return getSegmentInfo(segment.attributeValue("id"));
	}

	/**
	 * @return document holding the site with UI copies of its segments
	 */
	public Document getSegmentsForUi() {
		Document nodesDoc = DocumentFactory.getInstance().createDocument();
		nodesDoc.addElement("nodes");
		Element site = DocumentFactory.getInstance().createElement(ELEMENT_SITE);
		site.addAttribute("id", getSiteMapId());
		nodesDoc.getRootElement().add(site);
		// Root id plus a colon: root "42" gives "42:", so segment ids become "42:7:".
		String siteId = mDocument.getRootElement().attributeValue("id") + ':';
		// All segment children of the root are listed, default ones included, unlike mSegments.
		for (Iterator it = mDocument.getRootElement().elementIterator(ELEMENT_SEGMENT); it.hasNext();) {
			Element segment = (Element) it.next();
			Element newSegment = createSegmentUiCopy(segment, siteId);
			site.add(newSegment);
		}
		return nodesDoc;
	}

	/**
	 * Creates an XPath expression with a single string variable bound to the given value.
	 */
	private XPath createXPath(String expression, String variableName, String value) {
		SimpleVariableContext variables = new SimpleVariableContext();
		// The value is bound as an XPath variable rather than pasted into the expression, so
		// quotes in it cannot alter the query. A null value binds the text "null".
		variables.setVariableValue(variableName, String.valueOf(value));
		XPath xpath = DocumentHelper.createXPath(expression);
		xpath.setVariableContext(variables);
		return xpath;
	}

	/**
	 * Gets a segment element
	 * @param id segment ID
	 * @return Element
	 */
	protected Element getSegmentElement(String id) {
		// The expression searches the whole document and returns the first match in document
		// order, or null.
		return (Element) createXPath("//" + ELEMENT_SEGMENT + "[@id=$id]", "id", id).selectSingleNode(mDocument);
	}

	/**
	 * Returns whether the segment by name is enabled. Enabled is indicated by the <code>enabled</code> attribute of the segment element.
	 * @param name
	 * @return true if the segment exists and is enabled
	 */
	public boolean isSegmentEnabledByName(String name) {
		Element segment = getSegmentElementByName(name);
		if (segment != null) {
			// Only the exact lowercase text "true" counts here, whereas the constructor accepts
			// any case.
			return Boolean.TRUE.toString().equals(segment.attributeValue("enabled"));
		}
		return false;
	}

	/**
	 * Gets a segment element
	 * @param name name of the segment
	 * @return Element
	 */
	protected Element getSegmentElementByName(String name) {
		return (Element) createXPath("//" + ELEMENT_SEGMENT + "[@" + ATTR_RULE_NAME + "=$name]", "name", name).selectSingleNode(mDocument);
	}

	/**
	 * @param uiId
	 * @return segment element for the UI ID
	 */
	protected Element getSegment(String uiId) {
		return getSegmentElement(getNormalId(getSegmentUiId(uiId)));
	}

	/**
	 * @param uiId
	 * @return segment UI ID
	 */
	protected String getSegmentUiId(String uiId) {
		return getTreeUiId(uiId);
	}

	/**
	 * Returns whether the UI ID is a segment ID.
	 * @param uiId
	 * @return true or false.
	 */
	public boolean isSegmentId(String uiId) {
		return isTreeId(uiId);
	}

	/**
	 * Returns whether the segment with the given ID is enabled. Enabled is indicated by the <code>enabled</code> attribute of the segment element.
	 * @param segmentId
	 * @return true if the segment exists and is enabled
	 */
	public boolean isSegmentEnabled(String segmentId) {
		Element segment = getSegmentElement(segmentId);
		if (segment != null) {
			return Boolean.TRUE.toString().equals(segment.attributeValue("enabled"));
		}
		return false;
	}

	/**
	 * Returns whether a segment exists by the given rule name, ignores segment's enabled state
	 * 
	 * @param segmentRulePath
	 * @return true if the segment exists
	 */
	public boolean hasSegment(String segmentRulePath) {
		// The enabled attribute is ignored; only the rule name must match.
		return null != getSegmentElementByName(segmentRulePath);
	}

	/**
	 * @return segment elements whose priority is not -1
	 */
	protected List getPrioritizedSegmentElements() {
		// This compares text, so an element without a priority attribute is left out, and "-01"
		// counts as prioritized.
		return mDocument.selectNodes("//" + ELEMENT_SEGMENT + "[@" + ATTR_PRIORITY + " != '-1']");
	}

	/**
	 * Returns whether site has prioritized segments.
	 * @return true if there are prioritized segments
	 */
	public boolean hasPrioritizedSegments() {
		return !getPrioritizedSegmentElements().isEmpty();
	}

	/**
	 * Gets site's segments list sorted by priority.
	 * @return List of SiteSegments objects
	 */
	public List<SiteSegment> getPrioritizedSegments() {
		List segments = new ArrayList(mSegments.values());
		// Ascending priority, with ties broken by Segment order: priorities 3, -1, 1 sort as -1,
		// 1, 3. Unprioritized (-1) segments come first, and default segments are absent.
		Collections.sort(segments);
		return segments;
	}	

	/**
	 * Gets the names of the site's enabled segments sorted by priority, intended for execution.
	 * @return list of segment names
	 */
	public List<String> getSegmentsForExecution() {
		List<SiteSegment> segments = new ArrayList(mSegments.values());
		// Same order as getPrioritizedSegments. Only the names of segments enabled in the site
		// map are kept.
		Collections.sort(segments);
		List<String> l = new ArrayList(segments.size());
		Iterator it = segments.iterator();
		while (it.hasNext()) {
			SiteSegment ss = (SiteSegment) it.next();
			Segment s = ss.getSegment();
			if (ss.isEnabled()) {
				l.add(s.getName());
			}
		}
		return l;
	}

	/**
	 * Gets site map id.
	 * @return site map id
	 */
	public String getSiteMapId() {
		return mDocument.getRootElement().attributeValue("id");
	}	

	/**
	 * Gets nodes linked to the specified page.
	 * @param pageName page to check
	 * @return list of nodes linked to the page
	 */
	protected List getNodesLinkedToPage(String pageName) {
		// Only links of type page count, and the page name is bound as a variable.
		return createXPath("//node[" + ELEMENT_LINK + "[@" + ATTR_LINK_TYPE + "='" + LINK_TYPE_PAGE + "']/" + ELEMENT_VALUE + "=$pageName]", "pageName", pageName).selectNodes(mDocument);
	}

	/**
	 * Returns whether there are nodes linked to the specified page.
	 * @param pageName page name
	 * @return true if there are nodes linked to the specified page
	 */
	public boolean hasNodesLinkedToPage(String pageName) {
		return !getNodesLinkedToPage(pageName).isEmpty();
	}

	/**
	 * Returns whether the specified node belongs to the default segment.
	 * @param node node
	 * @return true if the node belongs to the default segment
	 */
	protected boolean isInDefaultSegment(Element node) {
		// Matches any enclosing segment, at any depth, whose default attribute is exactly "true".
		return (node.selectSingleNode("./ancestor::" + ELEMENT_SEGMENT + "[@" + ATTR_DEFAULT + "='true']") != null);
	}

	
}
