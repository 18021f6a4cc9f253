/*
 * Reads a site map document as a read-only node tree and adds segment handling on top of the base
 * tree. The constructor scans the root's segment elements once and caches each non-default one as
 * a SiteSegment keyed by segment id; later queries use either that cache or XPath lookups on the
 * document. The UI overrides send segment elements to segment-specific copy, child-listing and
 * details methods and pass every other element to the base class. Ids, rule names and file names
 * are quoted with toXPathLiteral before going into an XPath expression.
 */
package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class ReadOnlySiteMapXml extends ReadOnlyNodeTreeXml {
    private static final long serialVersionUID = 1L;

    public static final String ELEMENT = "site-map";
    public static final String ELEMENT_SEGMENT = "segment";
    public static final String ELEMENT_SEGMENTS = "segments";
    public static final String ELEMENT_SITE = "site";
    public static final String ELEMENT_ALIAS = "alias";
    public static final String ELEMENT_ALIASES = "aliases";
    public static final String ELEMENT_LINK = "link";
    public static final String ELEMENT_VALUE = "value";
    public static final String ELEMENT_RELATIVE_PATH = "relative-path";
    public static final String ELEMENT_QUERY_STRING = "query-string";
    public static final String ELEMENT_QS_PARAM = "parameter";
    public static final String ELEMENT_QS_NAME = "name";
    public static final String ELEMENT_QS_VALUE = "value";
    public static final String ATTR_DEFAULT = "default";
    public static final String ATTR_MASTER_ID = "masterId";
    public static final String ATTR_LINKED_TO_MASTER = "linkedToMaster";
    public static final String ATTR_RULE_NAME = "rule-name";
    public static final String ATTR_PRIORITY = "priority";
    public static final String ATTR_VISIBLE_IN_BREADCRUMBS = "visible-in-breadcrumbs";
    public static final String ATTR_VISIBLE_IN_SITEMAP = "visible-in-sitemap";
    public static final String ATTR_CUSTOM = "custom";
    public static final String ATTR_QS_PRESERVE = "preserve-qs-data";
    public static final String ATTR_LINK_TYPE = "type";
    public static final String ATTR_LINK_TARGET = "target";
    public static final String LINK_TYPE_DIR = "dir";
    public static final String LINK_TYPE_URL = "url";
    public static final String LINK_TYPE_PAGE = "page";
    public static final String LINK_TYPE_NONE = "none";

    /**
     * Only the constructor fills this, keyed by segment id, and the default segment is never
     * stored here. ConcurrentHashMap rejects null keys and has no defined iteration order, so a
     * segment element without an id makes construction fail, and the list methods below return
     * segments in no set order.
     */
    protected final Map<String,SiteSegment> mSegments = new ConcurrentHashMap<String, SiteSegment>();

    /**
     * Shared by all instances; building it also registers it in Segment.DEFAULT's own list of site
     * segments through setSegment.
     */
    protected static final SiteSegment DEFAULT_SEGMENT = new SiteSegment(Segment.DEFAULT, null, true, -1);
    /**
     * getSegmentInfo returns this fallback for ids not in the cache, and the constructor takes the
     * default rule name and the description from it.
     */
    protected static final SiteSegment UNKNOWN_SEGMENT = new SiteSegment(new Segment("-1", new String("UNKNOWN"), "There was an error loading this segment.", -1), null, true, -1);

    public ReadOnlySiteMapXml(String document, String vPath) {
        this (Dom4jUtils.newDocument(document), vPath);
    }

    public ReadOnlySiteMapXml(Document document, String vPath) {
        super (document, vPath);

        // get available segments
        Iterator it = mDocument.getRootElement().elementIterator("segment");
        while (it.hasNext()) {
            Element segmentElement = (Element) it.next();
            // skip the default segment
            if (!Boolean.TRUE.toString().equals(segmentElement.attributeValue(ATTR_DEFAULT))) {
                // The description always comes from UNKNOWN_SEGMENT, and a missing rule-name falls
                // back to its name. A missing or non-numeric priority makes parseInt throw
                // NumberFormatException, and the constructor fails.
                Segment segment = new Segment(
                        segmentElement.attributeValue("id"),
                        segmentElement.attributeValue(ATTR_RULE_NAME, UNKNOWN_SEGMENT.getSegment().getName()),
                        UNKNOWN_SEGMENT.getSegment().getDescription(),
                        Integer.parseInt(segmentElement.attributeValue(ATTR_PRIORITY))
                );
                // Enabled is true only for the text "true" in any letter case; a missing attribute
                // gives false.
                SiteSegment siteSegment =  new SiteSegment(
                        segment,
                        null,
                        Boolean.valueOf(segmentElement.attributeValue("enabled")).booleanValue(),
                        Integer.parseInt(segmentElement.attributeValue(ATTR_PRIORITY))
                );
                mSegments.put(segment.getId(), siteSegment);
            }
        }
    }

    @Override
    protected void getChildrenForUi(Element element, String id, Element root) {
        if (ELEMENT_SEGMENT.equals(element.getName())) {
            getSegmentChildrenForUi(element, id, root);
        }
        else {
            super.getChildrenForUi(element, id, root);
        }
    }

    /**
     * Builds one segment element with id parentId under segments and fills it with UI copies of
     * the source segment's node children in document order, calling moveNodeToEnd on segments with
     * each copy's id right after adding it.
     */
    protected void getSegmentChildrenForUi(Element segment, String parentId, Element segments) {
        Element newSegment = DocumentFactory.getInstance().createElement(ELEMENT_SEGMENT);
        newSegment.addAttribute("id", parentId);
        segments.add(newSegment);
        Iterator nodes = segment.elementIterator("node");
        while (nodes.hasNext()) {
            Element child = (Element)nodes.next();
            Element newChild = createUiCopy(child, parentId);
            newSegment.add(newChild);
            moveNodeToEnd(segments, newChild.attributeValue("id"));
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Copying
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected Element createUiCopy(Element element, String parentID) {
        if (ELEMENT_SEGMENT.equals(element.getName())) {
            return createSegmentUiCopy(element, parentID);
        }
        else {
            return super.createUiCopy(element, parentID);
        }
    }

    /**
     * Example: parent id "site1:" and segment id "7" give the UI id "site1:7:". Node children are
     * only counted into child-count, and all other children are deep-copied. Label, description
     * and relative-path come from getSegmentInfo, so an id missing from the cache shows the
     * UNKNOWN segment's text. A blank name gives an empty label and relative-path.
     */
    protected Element createSegmentUiCopy(Element segment, String parentID) {
        String id = segment.attributeValue("id");
        Element newSegment = DocumentFactory.getInstance().createElement(ELEMENT_SEGMENT);
        newSegment.appendAttributes(segment);
        newSegment.addAttribute("id", parentID + id + ':');

        int childCount = 0;
        Iterator it = segment.elementIterator();
        while (it.hasNext()) {
            Element subelement = (Element)it.next();
            if ("node".equals(subelement.getName())) {
                childCount++;
            } else {
                newSegment.add(subelement.createCopy());
            }
        }
        newSegment.addAttribute("child-count", String.valueOf(childCount));
        // get UI-only segment info
        SiteSegment segmentInfo = getSegmentInfo(id);
        newSegment.addElement("label").setText(
                StringUtils.isBlank(segmentInfo.getSegment().getName())
                ? "" : segmentInfo.getSegment().getDisplayName());
        newSegment.addElement("description").setText(
                StringUtils.isBlank(segmentInfo.getSegment().getDescription())
                ? "" : segmentInfo.getSegment().getDescription());
        newSegment.addElement(ELEMENT_RELATIVE_PATH).setText(
                StringUtils.isBlank(segmentInfo.getSegment().getName())
                ? "" : segmentInfo.getSegment().getDisplayName(false));
        return newSegment;
    }

    @Override
    protected Element createNodeUiCopy(Element node, String parentID) {
        // The base copy is made from the element as given, but the link type is read after
        // dereference, so a referenced node's link decides the type. A node without a link element
        // gets no type attribute.
        Element newNode = super.createNodeUiCopy(node, parentID);
        node = dereference(node);
        Element link = node.element(ELEMENT_LINK);
        if (link != null) {
            newNode.addAttribute(ATTR_LINK_TYPE, link.attributeValue(ATTR_LINK_TYPE));
        }
        return newNode;
    }

    @Override
    protected Document getDetailsDocument(Element element, String parentID) {
        if (ELEMENT_SEGMENT.equals(element.getName())) {
            return getSegmentDetailsDocument(element, parentID);
        }
        else {
            return super.getDetailsDocument(element, parentID);
        }
    }

    public Document getSegmentDetailsDocument(Element segment, String parentID) {
        Document document = DocumentFactory.getInstance().createDocument();
        // The copy is made under the parent id that getParentUiId returns, not under parentID
        // itself.
        document.add(createSegmentUiCopy(segment, getParentUiId(parentID)));
        return document;
    }

    @Override
    protected Element getElement(String uiId) {
        // A segment UI id is turned into a normal id and matched against the id attribute; every
        // other id goes to the base lookup.
        if (isSegmentId(uiId)) {
            return getSegment(uiId);
        }
        return super.getElement(uiId);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Segments
    ////////////////////////////////////////////////////////////////////////////

    public Map<String,SiteSegment> getSiteSegments() {
        return mSegments;
    }

    public List<Segment> getSegments() {
        List<Segment> l = new ArrayList<Segment>(mSegments.size());
        for (SiteSegment ss : getSiteSegments().values())
            l.add(ss.getSegment());
        return l;
    }

    /**
     * Ids come from each cached Segment, in the map's iteration order.
     */
    public List getSegmentsId() {
        List l = new ArrayList(mSegments.size());
        for (Iterator i = getSiteSegments().values().iterator(); i.hasNext();) {
            SiteSegment ss = (SiteSegment)i.next();
            l.add(ss.getSegment().getId());
        }
        return l;
    }

    public List getEnabledSegments() {
        List l = new ArrayList();
        for (Iterator i = getSiteSegments().values().iterator(); i.hasNext();) {
            // Filters on the site-map "enabled" flag held by SiteSegment.
            SiteSegment ss = (SiteSegment)i.next();
            Segment s = ss.getSegment();
            if (ss.isEnabled())
                l.add(s);
        }
        return l;
    }

    public SiteSegment getSiteSegmentByName(String ruleName) {
        // Scans the cache in a loop for a matching rule name, and ruleName must not be null. When
        // nothing matches it returns null after a debug log of every cached segment, and the
        // default segment is never found here.
        for (SiteSegment siteSegment : mSegments.values()) {
            if (ruleName.equals(siteSegment.getSegment().getName())) {
                return siteSegment;
            }
        }
        // segment not found
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Unable to find segment '" + ruleName + "' in available segments: " + mSegments.values());
        }
        return null;
    }

    // get UI info for a segment from the segments loaded from the site map
    public SiteSegment getSegmentInfo(String id) {
        // Never returns null: the default id maps to DEFAULT_SEGMENT, and any other id missing
        // from the cache maps to UNKNOWN_SEGMENT.
        SiteSegment segment;
        // the default segment is not kept in mSegments
        if (DEFAULT_SEGMENT.getSegment().getId().equals(id)) {
            segment = DEFAULT_SEGMENT;
        } else {
            segment = mSegments.get(id);
            // unknown segment id
            if (segment == null) {
                segment = UNKNOWN_SEGMENT;
            }
        }
        return segment;
    }

    protected SiteSegment getSegmentInfo(Element segment) {
        return getSegmentInfo(segment.attributeValue("id"));
    }

    // get UI copies of all segments of the site map for display in the UI
    public Document getSegmentsForUi() {
        Document nodesDoc = DocumentFactory.getInstance().createDocument();
        nodesDoc.addElement("nodes");
        Element site = DocumentFactory.getInstance().createElement(ELEMENT_SITE);
        site.addAttribute("id",  getSiteMapId());
        nodesDoc.getRootElement().add(site);
        // Child segments get UI ids prefixed by the root id and a colon, for example "site1:".
        String siteId = mDocument.getRootElement().attributeValue("id") + ':';
        Iterator it = mDocument.getRootElement().elementIterator(ELEMENT_SEGMENT);
        while (it.hasNext()) {
            Element segment = (Element) it.next();
            Element newSegment = createSegmentUiCopy(segment, siteId);
            site.add(newSegment);
        }

        return nodesDoc;
    }

    protected Element getSegmentElement(String id) {
        // Searches the whole document, so a segment element at any depth with that id can match.
        // The first match in document order is returned, or null if there is none.
        return (Element) mDocument.selectSingleNode("//" + ELEMENT_SEGMENT + "[@id=" + toXPathLiteral(id) + "]");
    }

    /**
     * Reads the document's enabled attribute rather than the cache, so unlike getEnabledSegments
     * it can report on the default segment. Only the exact text "true" counts.
     */
    public boolean isSegmentEnabledByName(String segmentName) {
        Element segment = getSegmentElementByName(segmentName);
        if (segment != null) {
            return Boolean.TRUE.toString().equals(segment.attributeValue("enabled"));
        }
        return false;
    }

    protected Element getSegmentElementByName(String segmentName) { // expects segment rule name
        return (Element) mDocument.selectSingleNode("//" + ELEMENT_SEGMENT + "[@" + ATTR_RULE_NAME + "=" + toXPathLiteral(segmentName) + "]");
    }

    protected Element getSegment(String uiId) {
        return getSegmentElement(getNormalId(getSegmentUiId(uiId)));
    }

    protected String getSegmentUiId(String uiId) {
        return getTreeUiId(uiId);
    }

    public boolean isSegmentId(String uiId) {
        return isTreeId(uiId);
    }

    /**
     * Same test as isSegmentEnabledByName, but the segment is looked up by its id.
     */
    public boolean isSegmentEnabled(String segmentId) {
        Element segment = getSegmentElement(segmentId);
        if (segment != null) {
            return Boolean.TRUE.toString().equals(segment.attributeValue("enabled"));
        }
        return false;
    }

    /**
     * The lookup matches the rule-name attribute, not the id attribute.
     */
    public boolean hasSegment(String segmentId) {
        return getSegmentElementByName(segmentId) == null ? false : true;
    }

    // segment elements in the model document that have a priority
    protected List getPrioritizedSegmentElements() {
         // An XPath comparison against a missing attribute is false, so segments with no priority
         // attribute are left out along with those at -1.
         return mDocument.selectNodes("//" + ELEMENT_SEGMENT + "[@" + ATTR_PRIORITY + " != '-1']");
        }

    public boolean hasPrioritizedSegments() {
        return !getPrioritizedSegmentElements().isEmpty();
    }

    public List<SiteSegment> getPrioritizedSegments() {
        // Sorts a copy of the cached values, so the map is untouched. The result runs ascending by
        // priority, then by segment, and includes disabled segments.
        List<SiteSegment> segments = new ArrayList<SiteSegment>(mSegments.values());
        Collections.sort(segments);
        return segments;
    }

    /** return names of enabled segments in priority order */
    public List<String> getSegmentsForExecution() {
        // Uses the same ordering as getPrioritizedSegments, keeps only enabled entries and returns
        // their rule names. The default segment is never included.
        List<SiteSegment> segments = new ArrayList<SiteSegment>(mSegments.values());
        Collections.sort(segments);
        List<String> l = new ArrayList<String>(segments.size());
        for (SiteSegment ss : segments) {
            Segment s = ss.getSegment();
            // Tests the SiteSegment flag loaded from the site map.
            if (ss.isEnabled())
                l.add(s.getName());
        }
        return l;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Sites
    ////////////////////////////////////////////////////////////////////////////
    public String getSiteMapId() {
        return mDocument.getRootElement().attributeValue("id");
    }

    protected List getNodesLinkedToPage(String fileName) {
        // Matches nodes that have a link child of type page whose value child equals fileName.
        return mDocument.selectNodes("//node[link[@type='page']/value=" + toXPathLiteral(fileName) + "]");
    }
    public boolean hasNodesLinkedToPage(String fileName) {
        return !getNodesLinkedToPage(fileName).isEmpty();
    }

    protected boolean isInDefaultSegment(Element node) {
        // True when any enclosing segment has default="true"; the node itself is not tested.
        return node.selectSingleNode("./ancestor::segment[@default='true']") != null;
    }

    // quotes a value as an XPath string literal so it cannot change the expression
    public static String toXPathLiteral(String value) {
        // Example: a'b has no double quote and becomes "a'b", while a'b"c contains both kinds and
        // becomes concat('a',"'",'b"c'). A null value is quoted as the text null.
        String s = String.valueOf(value);
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "',\"'\",'") + "')";
    }
}
