/*
 * Holds a site map XML document, migrated on load, and answers navigation questions about it:
 * which node a page maps to in a segment, how a node's link URL and query string are built, and
 * whether a request path is a known alias. Construction parses and migrates the XML, then
 * initCache fills mNodeMap (per-node query parameters) and mSegmentPageNodeMap (segment-and-page
 * keys to node ids). findNodeId reads both to pick the node whose parameters best match the
 * request. Nodes carrying a refid stand for the node they name: lookups resolve that referent but
 * report the referencing node's own id. Alias lookups query the document with XPath and keep their
 * results in two static caches shared by every instance until clearAliasCache empties them.
 */
package com.melvaza.livesite.runtime.model.impl;

import com.melvaza.livesite.common.util.CaseInsensitiveMap;
import com.melvaza.livesite.common.xml.XpathUtils;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.system.config.ApplicationConfig;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Node lookups run XPath over mDocument on every call, except findNodeId, which reads the maps
 * built once by initCache in the parsing constructors.
 */
public class BaseSiteMap implements SiteMap  {
	private static final long serialVersionUID = 1L;

	protected final static Log LOGGER = LogFactory.getLog(BaseSiteMap.class);


    /**
     * Per-instance logger named after the runtime class, so subclasses log under their own name;
     * the static methods cannot reach it and use LOGGER instead.
     */
    protected final Log mLogger;

    /**
     * The migrated site map tree; every XPath lookup and the caches below are based on it.
     */
    private Document mDocument;
    /**
     * Node id to SiteMapNodeCache; a reference node's id maps to the same cache object as its
     * referent, so both share one parameter map.
     */
    private Map mNodeMap;
    /**
     * Key "segmentId::page" to the list of node ids whose page link names that page, filled by
     * insertSegmentPageNodeCache.
     */
    private Map mSegmentPageNodeMap;
    /**
     * Node id to SiteMapNodeTreeCache, filled only by walkNodes; the parsing constructors leave it
     * empty.
     */
    private Map mTreeMap;

    /**
     * Built lazily by getReadOnlySiteMap from whatever mDocument holds at the first call.
     */
    private ReadOnlySiteMapXml mReadOnlySiteMap = null;

    private String mSelectedNodeId;

    /**
     * Read once when the class loads, so a change to the global setting has no effect until the
     * class is loaded again.
     */
    private static final boolean CASE_SENSITIVE = ApplicationConfig.getInstance().
                       getGlobalConfig().isCaseSensitiveUrls();
    /**
     * With case-insensitive URLs, alias nodes are compared by their lower-cased text instead of
     * their raw text, and the alias they are compared with is lower-cased the same way.
     */
    private static final String XPATH_VALUE = (CASE_SENSITIVE ?
                       "." : XpathUtils.lowerCaseFunction("."));

    /**
     * Builds the right-hand side of an alias comparison so it is normalised the same way as
     * XPATH_VALUE; the value is quoted first, so lower-casing applies to the literal, not to raw
     * text spliced into the expression.
     */
    private static String toAliasLiteral(String value) {
        return CASE_SENSITIVE ? toXpathLiteral(value) : XpathUtils.lowerCaseFunction(toXpathLiteral(value));
    }

    /**
     * Static, so entries are shared by all site maps. Key is "segmentId::alias"; an entry whose
     * alias is null marks a hole, a path known not to be an alias. Every access is wrapped in
     * synchronized(sAliasCache).
     */
    private static Map<String,AliasCacheData> sAliasCache = CASE_SENSITIVE ? 
                       new HashMap<String,AliasCacheData>() : 
                       new CaseInsensitiveMap<String,AliasCacheData>();
    /**
     * Static cache of resolved AliasInfo keyed by "segmentId::alias"; a null AliasInfo is stored
     * too, so a failed lookup is not repeated until clearAliasCache runs.
     */
    private static Map<String,AliasInfoCacheData> sAliasInfoCache = CASE_SENSITIVE ? 
                       new HashMap<String,AliasInfoCacheData>() : 
                       new CaseInsensitiveMap<String,AliasInfoCacheData>();

    /**
     * Cache value for setupAlias; the no-argument constructor leaves both fields null and is what
     * createAliasHole stores to mark a hole.
     */
    private static class AliasCacheData {
        private String mAlias;
        private String mSite;
        /**
         * Leaves mAlias null, which isAliasHole and isAliasSetup read as "not an alias".
         */
        AliasCacheData() {
        }
        AliasCacheData(String alias, String site) {
            mAlias = alias;
            mSite = site;
        }
        public String getAlias() {
            return mAlias;
        }
        public String getSiteName() {
            return mSite;
        }
    }

    /**
     * Wraps the AliasInfo so that a cached null result can be told apart from a missing key,
     * because get returns null for both.
     */
    private class AliasInfoCacheData {
        private AliasInfo mAliasInfo;

        AliasInfoCacheData(AliasInfo info) {
            mAliasInfo = info;
        }

        public AliasInfo getAliasInfo() {
            return mAliasInfo;
        }
    }

    /**
     * Parses the XML, migrates the root, then re-homes it before initCache runs, since initCache
     * reads mDocument and requires it to be set.
     */
    public BaseSiteMap(String xml)  {
        super();
        mLogger = LogFactory.getLog(getClass());
        mNodeMap = new ConcurrentHashMap();
        mSegmentPageNodeMap = new ConcurrentHashMap();
        mTreeMap = new ConcurrentHashMap();
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        // A dom4j element can belong to only one parent; detaching it from the parsed document
        // lets the new document adopt it without an add exception.
        mDocument = DocumentHelper.createDocument ((Element)root.detach());
        initCache();
    }

    /**
     * Same steps as the String constructor, reading the XML from a file.
     */
    public BaseSiteMap(File xml)  {
        super();
        mLogger = LogFactory.getLog(getClass());
        mNodeMap = new ConcurrentHashMap();
        mSegmentPageNodeMap = new ConcurrentHashMap();
        mTreeMap = new ConcurrentHashMap();
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        mDocument = DocumentHelper.createDocument((Element)root.detach());
        initCache();
    }

    /**
     * Same steps as the String constructor, reading the XML from a stream.
     */
    public BaseSiteMap(InputStream xml)  {
        super();
        mLogger = LogFactory.getLog(getClass());
        mNodeMap = new ConcurrentHashMap();
        mSegmentPageNodeMap = new ConcurrentHashMap();
        mTreeMap = new ConcurrentHashMap();
        Element root = Dom4jUtils.newDocument(xml).getRootElement();
        root = AdaptiveMigrationFactory.migrate(root);
        mDocument = DocumentHelper.createDocument ((Element)root.detach());
        initCache();
    }

    /**
     * Deep-copies the tree but copies the caches shallowly: the maps are new, their
     * SiteMapNodeCache, list and tree values are shared with the source. initCache is not run, and
     * mReadOnlySiteMap starts null so it is rebuilt from the copy.
     */
    public BaseSiteMap(BaseSiteMap that)  {
        super();
        mLogger = LogFactory.getLog(getClass());
        mDocument = Dom4jUtils.newDocument();
        // When the source has no document, the copy keeps an empty document with no root element.
        if ( that.mDocument != null ) {
            mDocument.setRootElement( (Element)that.mDocument.getRootElement().createCopy() );
        }
        mNodeMap = new ConcurrentHashMap(that.mNodeMap);
        mSegmentPageNodeMap = new ConcurrentHashMap(that.mSegmentPageNodeMap);
        mTreeMap = new ConcurrentHashMap(that.mTreeMap);
        mSelectedNodeId = that.mSelectedNodeId;
    }

    /* (non-Javadoc)
      * @see SiteMap#getDocument()
      */
    public Document getDocument() {
        return mDocument;
    }

    /* (non-Javadoc)
      * @see SiteMap#setDocument(org.dom4j.Document)
      */
    public void setDocument(Document doc) {
        // Replaces the tree only; mNodeMap, mSegmentPageNodeMap and mTreeMap still describe the
        // document they were built from, so findNodeId answers from the earlier tree.
        mDocument = doc;
    }

    public List getNodeIds(String segmentId, String pageName) {
        // Node type 0 applies no visibility filter.
        return getNodeIds(segmentId, pageName, 0);
    }

    /**
     * Returns the id attribute of each matching node in document order; an unknown segment gives
     * an empty list.
     */
    public List getNodeIds(String segmentId, String pageName, int nodeType) {
        List nodes = getNodeElements(segmentId, pageName, nodeType);
        List ids = new ArrayList(nodes.size());
        for (Iterator i = nodes.iterator(); i.hasNext(); ) {
            ids.add(((Element)i.next()).valueOf("@id"));
        }
        return ids;
    }

    /**
     * Returns false both when the node is missing and when the attribute is absent; "TRUE" counts
     * as visible because the comparison ignores case.
     */
    public boolean isNodeVisibleInBreadcrumb(String nodeId) {
        boolean visible = false;
        Element node = getNodeElement(nodeId);
        if ( node != null ) {
            visible = "true".equalsIgnoreCase(
                            node.valueOf( "link/@visible-in-breadcrumbs" ) );
        }
        return visible;
    }

    /**
     * Searches every segment in the document, not one segment.
     */
    public boolean containsNode(String id) {
        return mDocument.getRootElement().selectSingleNode(
                    "//node[@id='" + id + "']")
                    != null;
    }

    protected List getNodeElements(String segmentId, String pageName, int nodeType) {
        List nodes = new ArrayList();
        Element segmentElement = (Element) mDocument.getRootElement().selectSingleNode(
                "segment[@id='" + segmentId + "']");
        if (segmentElement != null) {
            // Link values are stored without the ".page" suffix, so "home.page" is cut to "home"
            // before comparison; a name without the suffix is used as given.
            if (pageName.endsWith(".page")) {
            	pageName = pageName.substring(0, pageName.length() - ".page".length());
            }
            String nodeTypeFilter = "";
            if (nodeType == 1) {
                nodeTypeFilter = "@visible-in-breadcrumbs='true' and ";
            } else if (nodeType == 2) {
                nodeTypeFilter = "@visible-in-sitemap='true' and ";
            } else if (nodeType != 0) {
                throw new IllegalArgumentException("Invalid node type: "+nodeType+
                    ", see NODE_TYPE_XXX constants in this class for valid node types.");
            }
            // The match on text() is exact and case-sensitive regardless of CASE_SENSITIVE.
            nodes = segmentElement.selectNodes(".//node[" +
                                                nodeTypeFilter +
                                                "link[@type='page']/value[text()='"
                                                + pageName + "']]");
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getNodeId: segment id: " + segmentId + " not found in site map.");
            }
        }
        return nodes;
    }

    /**
     * Returns the first node with that id in document order, or null when none exists.
     */
    protected Element getNodeElement(String nodeId) {
        return (Element)mDocument.getRootElement().selectSingleNode(
            "//node[@id='" + nodeId + "']");
    }

    public Map getQueryStringParameters(String nodeId) {
        // Passing null means only the node's own parameters are returned.
        return getQueryStringParameters(nodeId, null);
    }

    /* (non-Javadoc)
      * @see SiteMap#getQueryStringParameters(java.lang.String, java.util.Map)
      */
    public Map getQueryStringParameters(String nodeId, Map mergeWithParameters) {
        Map params = new HashMap();
        if (mergeWithParameters != null) {
            for (Iterator i = mergeWithParameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                Object value = (Object)entry.getValue();
                // Copying keeps later appends of node values from changing the caller's
                // collections.
                if (Collection.class.isAssignableFrom(value.getClass())) {
                    // merging together so make sure we don't modify the
                    // original parameter collections
                    params.put(entry.getKey(), new LinkedList((Collection)value));
                } else {
                    List tmp = new LinkedList();
                    tmp.add(entry.getValue().toString());
                    params.put(entry.getKey(), tmp);
                }
            }
        }

        Element node = getNodeElement(nodeId);
        List parameters = node.selectNodes("link/query-string/parameter");

        if (parameters != null) {
            for (Iterator i = parameters.iterator(); i.hasNext(); ) {
                Element param = (Element)i.next();
                String key = param.valueOf("name");
                String value = param.valueOf("value");

                // A repeated name, whether from the merge or from the node itself, collects every
                // value in order.
                List tmp = (List)params.get(key);
                if (tmp != null) {
                    // add the item to the existing list
                    tmp.add(value);
                } else {
                    // create a new list
                    tmp = new LinkedList();
                    tmp.add(value);
                    params.put(key, tmp);
                }
            }
        }
        return params;
    }

    /**
     * The node must exist; only the exact lower-case "true" enables preserving, unlike the
     * case-insensitive breadcrumb test.
     */
    public boolean getPreserveQueryStringData(String nodeId) {
        Element nodeElement = getNodeElement(nodeId);
        return "true".equals(nodeElement.valueOf("link/query-string/@preserve-qs-data"));
    }

    public Element toElement() {
        // The Version attribute is written on the live root before copying, so mDocument itself is
        // changed as well as the returned copy.
        mDocument.getRootElement().addAttribute( "Version", "3.1.1.0" );
        return (Element)mDocument.getRootElement().createCopy();
    }

    /**
     * Renaming the root element is not supported; returns the same copy as {@link #toElement()}.
     * @param elementName Ignored.
     */
    public Element toElement(String elementName) {
        // The name argument is ignored; callers always get the root under its existing name.
        mLogger.warn("Renaming the root element is not supported.");
        return toElement();
    }

    /**
     * Set and read by callers only; no lookup here depends on it.
     */
    public String getSelectedNodeId() {
        return mSelectedNodeId;
    }

    public void setSelectedNodeId(String selectedNodeId) {
        mSelectedNodeId = selectedNodeId;
    }

    /**
     * Quotes a value as an XPath string literal, so that it cannot alter the expression.
     */
    private static String toXpathLiteral(String value) {
        // String.valueOf turns null into the text "null". Example: O'Neil has a single quote only
        // and is wrapped in double quotes; a'b"c has both and becomes concat('a', "'", 'b"c'),
        // because XPath 1.0 literals have no escape sequence.
        String text = String.valueOf(value);
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        return "concat('" + text.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Resolves an alias to the page node carrying it within a segment, consulting sAliasInfoCache
     * first. A direct match in the segment wins; failing that, reference nodes in the segment are
     * tried. Returns null when nothing matches or several nodes match directly, and that null is
     * cached as well.
     */
    public AliasInfo getAliasInfo(String segmentId, String alias) {
        String key = segmentId + "::" + alias;
        key.hashCode();
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Using Alias Key: "+key);
        }
        AliasInfoCacheData aliasInfoCacheData = null;
        // The read is locked but the build below is not, so two threads may build the same entry;
        // the put-if-absent below keeps the first result.
        synchronized(sAliasInfoCache) {
            aliasInfoCacheData = sAliasInfoCache.get(key);
        }
        if (null != aliasInfoCacheData) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Using Alias Info: "+aliasInfoCacheData.getAliasInfo());
            }
            return aliasInfoCacheData.getAliasInfo();
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Building Alias Info.");
        }
        AliasInfo aliasInfo = null;
        // Matches a node whose page link is followed, as a sibling, by an aliases element holding
        // the alias; an alias element placed before the link does not count.
        String xpath = "//segment[@id='"+segmentId+"']//"+
                      "node[./link[@type='page' and following-sibling::aliases/alias["+
                      XPATH_VALUE+"="+toAliasLiteral(alias)+"]]]";
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Alias Xpath: \""+xpath+"\"");
        }

        List nodes = mDocument.selectNodes(xpath);
        Element selectedNode = null;
        // No direct match: each reference node in the segment is checked against its referent,
        // which may live anywhere in the document, and the first referent matching exactly once
        // wins.
        if (nodes.size() == 0) {
          xpath = "//segment[@id='"+segmentId+"']//"+
                "node[@refid]";
          if (mLogger.isDebugEnabled()) {
            mLogger.debug("Alias References Xpath: \""+xpath+"\"");
          }

          List refNodes = mDocument.selectNodes(xpath);
          for (Iterator iter = refNodes.iterator(); iter.hasNext();) {
            Element refNode = (Element) iter.next();
            String refNodeId = refNode.attributeValue("refid");
            String currentNodeId = refNode.attributeValue("id");
            xpath = "//node[@id='"+refNodeId+"' and"+
                  "./link[@type='page' and following-sibling::aliases/alias["+
                  XPATH_VALUE+"="+toAliasLiteral(alias)+"]]]";
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Alias Referent Xpath: \""+xpath+"\"");
            }

            nodes = mDocument.selectNodes(xpath);
            // A referent with no match or with several matches is skipped, and the next reference
            // node is tried.
            if (nodes.size() != 1) {
                continue;
            }
            selectedNode = (Element)nodes.get(0);
            // The reported id is the referencing node's id, while page name and parameters come
            // from the referent.
            String selectedNodeId = currentNodeId;
            String pageName = selectedNode.element("link").element(
                                      "value").getText();
            aliasInfo = new AliasInfo(alias, selectedNodeId, pageName);
            List parameterList = selectedNode.selectNodes("link/query-string/parameter");
            setQueryParameters(aliasInfo, parameterList);
            break;
          }
        } else if ( nodes.size() == 1) {
            selectedNode = (Element)nodes.get(0);
            String selectedNodeId = selectedNode.attributeValue("id");
            String pageName = selectedNode.element("link").element(
                                      "value").getText();
            aliasInfo = new AliasInfo(alias, selectedNodeId, pageName);
            List parameterList = selectedNode.selectNodes("link/query-string/parameter");
            setQueryParameters(aliasInfo, parameterList);
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Using Alias Info: "+aliasInfo);
        }
        // Put-if-absent so a result already cached by another thread is not replaced.
        synchronized(sAliasInfoCache) {
            if (!sAliasInfoCache.containsKey(key)) {
                sAliasInfoCache.put(key, new AliasInfoCacheData(aliasInfo));
            }
        }
        return aliasInfo;
    }

    /**
     * Picks the node for the current page in the user's first segment. One candidate is returned
     * directly; several are ranked by how well their cached query parameters match the request; no
     * entry yields null. The page name must equal the link value text used as the key in
     * mSegmentPageNodeMap.
     */
    public String findNodeId(RequestContext context) {
        String nodeId = null;
        String page = context.getPageName();
        String segmentId = ((Segment)context.getSession()
                                            .getUserProfile()
                                            .getSegments()
                                            .first()).getId();
        List nodeList = (List)mSegmentPageNodeMap.get(getSegmentPageKey(segmentId, page));
        if ( nodeList != null ) {
            int nodeListSize = nodeList.size();
            if (nodeListSize == 1) {
                nodeId = (String)nodeList.get(0);
            }
            else if (nodeListSize > 1) {
                // Request values are turned into sets, so duplicates and order in the request do
                // not affect matching.
                Map parameterMap = context.getRequest().getParameterMap();
                Set parameterMapKeys = parameterMap.keySet();
                Map modParameterMap = new HashMap();
                for (Iterator iter = parameterMapKeys.iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    String values[] = (String[])(String[])parameterMap.get(key);
                    Set valuesSet = new HashSet();
                    for (int i = 0; i < values.length; i++) {
                        valuesSet.add(values[i]);
                    }
                    modParameterMap.put(key,valuesSet);
                }
                List rankList = new ArrayList();
                for (Iterator iter = nodeList.iterator(); iter.hasNext();) {
                    String candidateId = (String) iter.next();
                    // Each candidate id must be in mNodeMap; reference ids resolve to their
                    // referent's parameter sets.
                    SiteMapNodeCache cachedNode = (SiteMapNodeCache)mNodeMap
                        .get(candidateId);
                    SiteMapNodeRankingScore nodeRankingScore = new SiteMapNodeRankingScore(candidateId);
                    Map curNodeParameterMap = cachedNode.getParameterMap();
                    Set keys = curNodeParameterMap.keySet();
                    int numOfMatches = 0;
                    int numOfParameters = 0;
                    // Counts, for each parameter name on the node, how many of its values also
                    // appear in the request; names absent from the request add to numOfParameters
                    // but not to numOfMatches.
                    for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
                        String curNodeParameterkey = (String) iterator.next();
                        Set curNodeParameterValues = (Set) curNodeParameterMap.get(curNodeParameterkey);
                        numOfParameters+=curNodeParameterValues.size();
                        Set modParameterValues = (Set)modParameterMap.get(curNodeParameterkey);
                       if (modParameterValues != null) {
                            if (curNodeParameterValues.equals(modParameterValues)) {
                                numOfMatches+=curNodeParameterValues.size();
                            } else {
                                String[] curNodeParameterValuesArray = (String[])(String[])curNodeParameterValues
                                    .toArray(new String[curNodeParameterValues.size()]);
                                for (int i = 0; i < curNodeParameterValuesArray.length; i++) {
                                    String curParameterValue = curNodeParameterValuesArray[i];
                                    if (modParameterValues.contains(curParameterValue)) {
                                        ++numOfMatches;
                                    }
                                }
                            }
                       }
                    }
                    // Example: 3 of 3 parameters matched scores 3/3 + 3 = 4. 2 of 3 matched scores
                    // 2/3 + 2. A node with no parameters keeps the score it was constructed with.
                    if (numOfParameters != 0) {
                       nodeRankingScore.setRankScore(new Double((double) numOfMatches/numOfParameters + numOfMatches));
                    }
                    rankList.add(nodeRankingScore);
                }
                // Sorting ascending and reversing puts the highest score first, and that candidate
                // is chosen.
                Collections.sort(rankList);
                Collections.reverse(rankList);
                nodeId = ((SiteMapNodeRankingScore)rankList.get(0)).getId();
            }
        }
        return nodeId;
    }

    /**
     * Each parameter element needs both name and value children; every pair is added in document
     * order, repeats included.
     */
    private void setQueryParameters(AliasInfo aliasInfo, List parameters) {
        for (Iterator iter = parameters.iterator(); iter.hasNext();) {
            Element parameterElement = (Element) iter.next();
            Element paramName = parameterElement.element("name");
            Element paramValue = parameterElement.element("value");
            aliasInfo.addQueryParameter(paramName.getText(), paramValue.getText());
        }
    }

    /**
     * buildNodeCache runs first and covers the whole document; the page index is then built
     * segment by segment. A segment id that occurs twice is indexed twice, adding its node ids to
     * the lists again.
     */
    private void initCache() {
        buildNodeCache();
        List segmentList = mDocument.selectNodes("//segment");
        for (Iterator iter = segmentList.iterator(); iter.hasNext();) {
            Element segment = (Element) iter.next();
            String segmentId = segment.attributeValue("id");
            buildSegmentPageNodeCache(segmentId);
        }
    }

    /**
     * Records a tree entry for node under siteMapNodeTreeCache's id, then recurses into its child
     * nodes. A refid node is replaced by its referent, which must exist, while keeping the
     * referencing id and the same parent. When node has children, parentNode must be non-null and
     * already have an entry in mTreeMap.
     */
    protected void walkNodes(Element node, Element parentNode, String currentId,
        SiteMapNodeTreeCache siteMapNodeTreeCache) {
        if (node.attribute("refid") != null) {
            String refId = node.attributeValue("refid");
            Element refNode = (Element) mDocument.selectSingleNode(
                              "//node[@id='"+refId+"']");
            currentId = node.attributeValue("id");
            walkNodes(refNode, parentNode, currentId, siteMapNodeTreeCache);
        }
        else {
            SiteMapNodeTreeCache siteMapNodeTreeCacheChild = new SiteMapNodeTreeCache();
            String nodeId = node.attributeValue("id");
            // currentId is non-null only on the call made for a reference, so the entry carries
            // the referencing id.
            if (currentId != null) {
                // this is the case where the current node is the result
                // of getting node Element from refId node
                nodeId = currentId;
            }
            siteMapNodeTreeCache.addChild(nodeId);
            siteMapNodeTreeCacheChild.setId(nodeId);
            siteMapNodeTreeCacheChild.setParentId(siteMapNodeTreeCache.getId());
            // A later visit to the same id replaces the earlier entry.
            mTreeMap.put(nodeId, siteMapNodeTreeCacheChild);
            List children = node.selectNodes("node");
            if (children.size() > 0) {
                // Each child id is also added to the entry of parentNode, looked up by
                // parentNode's own id even when node was reached through a reference.
                SiteMapNodeTreeCache parentSiteMapNodeTreeCache = (SiteMapNodeTreeCache)mTreeMap
                        .get(parentNode.attributeValue("id"));
                for (Iterator iter = children.iterator(); iter.hasNext();) {
                    Element childNode = (Element) iter.next();
                    parentSiteMapNodeTreeCache.addChild((childNode.attributeValue("id")));
                    walkNodes(childNode, node, null, siteMapNodeTreeCacheChild);
                }
            }
        }
    }

    /**
     * Every non-reference node must have a label and a typed link; page links also need a
     * query-string element, or the lookups below throw. Parameter values are gathered per name
     * into a set, so a repeated name=value pair counts once.
     */
    private void buildNodeCache() {
        List nodes = mDocument.selectNodes("//node[not(@refid)]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Element node = (Element) iter.next();
            String id = node.attributeValue("id");
            String label = node.element("label").getText();
            Element linkElement = node.element("link");
            String linkType = linkElement.attributeValue("type");
            Map nodeParameterMap = new HashMap();
            if (linkType.equals("page")) {
                Element queryStringElement = linkElement.element("query-string");
                List parameterElements = queryStringElement.elements("parameter");
                for (Iterator iterator = parameterElements.iterator(); iterator.hasNext();) {
                    Element parameterElement = (Element) iterator.next();
                    Element nameElement = parameterElement.element("name");
                    String name = nameElement.getText();
                    Element valueElement = parameterElement.element("value");
                    String value = valueElement.getText();
                    Set values = (Set) nodeParameterMap.get(name);
                    if (values == null) {
                        values = new HashSet();
                        values.add(value);
                        nodeParameterMap.put(name,values);
                    } else {
                        values.add(value);
                    }
                }
            }
            SiteMapNodeCache siteMapNodeCache = new SiteMapNodeCache(id, label);
            siteMapNodeCache.setParameterMap(nodeParameterMap);
            mNodeMap.put(id, siteMapNodeCache);
        }
        // Runs after all real nodes are stored, because each reference takes its referent's entry;
        // ConcurrentHashMap rejects a null value, so a referent missing from the map throws.
        nodes = mDocument.selectNodes("//node[@refid]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Element node = (Element) iter.next();
            String id = node.attributeValue("id");
            String refId = node.attributeValue("refid");
            mNodeMap.put(id, mNodeMap.get(refId));
        }
    }

    /**
     * Real nodes are indexed under their own id. Reference nodes are indexed under their own id
     * but with their referent's link, and the referent is looked up anywhere in the document.
     */
    private void buildSegmentPageNodeCache(String segmentId) {
        List nodes = mDocument.selectNodes("//segment[@id='" + segmentId +
                "']//node[not(@refid)]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Element node = (Element) iter.next();
            String id = node.attributeValue("id");
            insertSegmentPageNodeCache(node, id, segmentId);
        }

        nodes = mDocument.selectNodes(
                        "//segment[@id='" + segmentId + 
                        "']//node[@refid]");
        for (Iterator iter = nodes.iterator(); iter.hasNext();) {
            Element node = (Element) iter.next();
            String refId = node.attributeValue("refid");
            Element refNode = (Element) mDocument.selectSingleNode(
                                        "//node[@id='" +refId+
                                        "']");
            String id = node.attributeValue("id");
            insertSegmentPageNodeCache(refNode, id, segmentId);
        }
    }

    private void insertSegmentPageNodeCache(Element node, String resolvedNodeId,
            String segmentId) {
        // Only page links are indexed; url links and other types are skipped.
        String linkType = node.element("link").attributeValue("type");
        if (linkType.equals("page")) {
            String page = node.element("link").element("value").getText();
            String compositeKey = getSegmentPageKey(segmentId, page);
            List pageNodeList = (List)mSegmentPageNodeMap.get(compositeKey);
            if (pageNodeList==null) {
                pageNodeList = new ArrayList();
            }
            pageNodeList.add(resolvedNodeId);
            // Put again even when the list already existed; harmless, since the same list object
            // is stored.
            mSegmentPageNodeMap.put(compositeKey, pageNodeList);
        }
    }

     private String getSegmentPageKey(String segmentId, String page) {
        // Example: segment "0" and page "home" give "0::home".
        StringBuffer key = new StringBuffer().append(segmentId).append("::").append(page);
        return key.toString();
    }

    /**
     * Returns an empty string when the node is missing or its link value is empty. Page links go
     * through context.getPageLink, url links are used as stored, and other types get no base but
     * still get a query string. Example: url link "/search" with parameter q = "a b" and a
     * preserved request query "x=1" gives "/search?x=1&q=a+b".
     */
    public String getNodeLinkUrl(String nodeId, RequestContext context) {
        StringBuffer url = new StringBuffer();
        Element node = getNodeElement(nodeId);
        if (null != node) {
            String linkValue = getNodeLinkValue(node);
            if (StringUtils.isNotEmpty(linkValue)) {
                String linkType = getNodeLinkType(node);
                if (linkType.equals("page")) {
                    url.append(context.getPageLink(linkValue));
                }
                else if (linkType.equals("url")){
                    url.append(linkValue);
                }
                boolean addAmp = false;
                // The request's raw query string is copied unencoded ahead of the node's
                // parameters, so a preserved query comes first.
                if (getPreserveQueryStringData(nodeId)) {
                    String requestQs = context.getRequest().getQueryString();
                    if ( StringUtils.isNotEmpty(requestQs) ) {
                        addAmp = true;
                        url.append("?").append( requestQs );
                    }
                }
                // Parameter order follows HashMap iteration and is not tied to document order.
                Map qs = getQueryStringParameters(nodeId);
                for (Iterator i = qs.keySet().iterator(); i.hasNext(); ) {
                    String key = (String)i.next();
                    List values = (List)qs.get(key);
                    if (values != null) {
                        for (Iterator j = values.iterator(); j.hasNext(); ) {
                            String value = (String)j.next();
                            if (!addAmp) {
                                url.append("?");
                                addAmp = true;
                            } else {
                                url.append("&");
                            }
                            try {
                                url.append(URLEncoder.encode(key, "UTF-8"))
                                    .append("=")
                                    .append(StringUtils.isNotEmpty(value)? URLEncoder.encode(value, "UTF-8")
                                                                         : "");
                            }
                            catch ( UnsupportedEncodingException e ) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }
        return url.toString();
    }

    protected String getNodeLinkTarget(Element node) {
        // dom4j valueOf gives an empty string when the link or attribute is absent, never null.
        return node.valueOf("link/@target");
    }

    protected String getNodeLinkValue(Element node) {
        return node.valueOf("link/value");
    }

    protected String getNodeLinkType(Element node) {
        return node.valueOf("link/@type");
    }

    /**
     * null means the node does not exist; an empty string means the node exists but its link has
     * no type.
     */
    public String getNodeLinkType(String nodeId) {
        Element node = getNodeElement(nodeId);
        return (node != null) ? getNodeLinkType(node) : null;
    }

    public String getNodeLinkTarget(String nodeId) {
        Element node = getNodeElement(nodeId);
        return (node != null) ? getNodeLinkTarget(node) : null;
    }

    /** 
     * Clear the global Alias Cache. 
     */
    public static void clearAliasCache() {
        // Each cache is locked on its own, so another thread may see one cleared and the other not
        // yet cleared.
        synchronized(sAliasCache) {
            sAliasCache.clear();
        }
        synchronized(sAliasInfoCache) {
            sAliasInfoCache.clear();
        }
    }

    /** 
     * Check if an alias is cached as a hole, i.e. known not to be an alias.
     * @param alias The alias.
     * @param segmentId The segment id.
     * @return True if the alias is cached as a hole.
     */
    public static boolean isAliasHole(String alias, String segmentId) {
        // true only for a cached entry with a null alias; an uncached key returns false, meaning
        // unknown rather than known-missing.
        String key = segmentId + "::" + alias;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking Alias Hole: "+key);
        }
        boolean isHole = false;
        AliasCacheData cacheData = null;
        synchronized(sAliasCache) {
            cacheData = sAliasCache.get(key);
        }
        if (null != cacheData) {
            String aliasName = cacheData.getAlias();
            isHole = (null == aliasName);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Alias Hole for "+key+" = "+isHole);
        }
        return isHole;
    }

    /** 
     * Set an Alias Hole for later use.
     * @param alias the candidate alias.
     * @param segmentId The segment id.
     */
    public static void createAliasHole(String alias, String segmentId) {
        // Stores a hole for the alias and for its form with the trailing slash toggled: "/about/"
        // also marks "/about", and "/about" also marks "/about/". An empty alias takes the first
        // branch, and substring(0, -1) throws.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Alias Hole: "+segmentId+"::"+alias);
        }
        String aliasAlternative;
        if (alias.lastIndexOf("/") == alias.length() - 1) {
            aliasAlternative = alias.substring(0, alias.lastIndexOf("/"));
        } else {
            aliasAlternative = alias + "/";
        }
        synchronized(sAliasCache) {
            // Unlike setupAlias, this overwrites any existing entry, including a positive one.
            sAliasCache.put(segmentId + "::" + alias, new AliasCacheData());
            sAliasCache.put(segmentId + "::" + aliasAlternative, new AliasCacheData());
        }
    }

    /**
     * Check if an alias has already been setup.
     * @param alias the candidate alias.
     * @param segmentId The segment id.
     * @param parser The URL parser dictionary object.
     * @return True if the alias has already been setup.
     */
    public static boolean isAliasSetup(String alias, String segmentId, URLParser parser) {
        // Returns true for both cached outcomes and sets the parser accordingly; false means
        // nothing is cached and a lookup is required.
        String key = segmentId + "::" + alias;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking Alias Setup: "+key);
        }
        AliasCacheData aliasCacheData = null;
        synchronized(sAliasCache) {
            aliasCacheData = sAliasCache.get(key);
        }
        if (null != aliasCacheData) {
            if (null == aliasCacheData.getAlias()) {
                parser.setIsAlias(false);
            }
            else {
                parser.setAlias(aliasCacheData.getAlias());
                parser.setSiteName(aliasCacheData.getSiteName());
                parser.setIsAlias(true);
            }
            return true;
        }
        return false;
    }

    /**
     * Determine if a URL is an alias and set the Alias info on the URLParser object.
     * @param alias The alias.
     * @param segmentId The segment Id.
     * @param parser The URL parser.
     * @param siteName The site name.
     */
    public void setupAlias(String alias, String segmentId, URLParser parser, String siteName) {
        if (isAliasSetup(alias, segmentId, parser)) {
            return;
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting Up Alias: "+segmentId+"::"+alias);
        }
        String aliasAlternative;
        if (alias.lastIndexOf("/") == alias.length() - 1) {
            aliasAlternative = alias.substring(0, alias.lastIndexOf("/"));
        } else {
            aliasAlternative = alias + "/";
        }
        // Matches an alias element under any ancestor segment with this id, so aliases in nested
        // segments count as well.
        String xpath = "//aliases/alias[("+
                       XPATH_VALUE+"="+toAliasLiteral(alias)+
                       " or "+
                       XPATH_VALUE+"="+toAliasLiteral(aliasAlternative)+")"+
                       " and "+
                       "ancestor::segment["+
                       "@id='"+segmentId+"'"+
                   "]]";

       if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting Up Alias Xpath: "+xpath);
        }
        List nodes = mDocument.selectNodes(xpath);
        // More than one match sets nothing on the parser, and the fallbacks below run only on zero
        // matches.
        if (nodes.size() == 1) {
            Element aliasElement = (Element)nodes.get(0);
            parser.setAlias(aliasElement.getText());
            parser.setSiteName(siteName);
            parser.setIsAlias(true);
        }
        if (nodes.size() == 0) {
            // account for the reference element in all aliases replaced with reference
            // to their initial definition. These references have a 'refId' attribute
            // to their initial definition
            xpath = "//segment[@id='"+segmentId+"']/"+
                    "/descendant::node"+
                    "[@refid]";
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Setting Up Alias References Xpath: "+xpath);
            }
            List refNodes = mDocument.selectNodes(xpath);
            if (refNodes.size() > 0) {
                // The loop does not stop at a hit, so when several referents match, the last one
                // in document order sets the parser.
                for (Iterator iterator = refNodes.iterator(); iterator.hasNext();) {
                    Element node = (Element) iterator.next();
                    xpath = "//node[@id='" +
                                               node.attributeValue("refid")+                    
                            "']//"+
                            "aliases/"+
                            "alias["+
                                XPATH_VALUE+"="+toAliasLiteral(alias)+
                                " or "+
                                XPATH_VALUE+"="+toAliasLiteral(aliasAlternative)+"]";

                       if (mLogger.isDebugEnabled()) {
                            mLogger.debug("Setting Up Alias Referent Xpath: "+xpath);
                        }
                    // The expression begins with "//", so it is evaluated from the document root
                    // even though it is run on the reference node.
                    Element selectedNode = (Element) node.selectSingleNode(xpath);
                    if (selectedNode!=null) {
                        parser.setAlias(selectedNode.getText());
                        parser.setSiteName(siteName);
                        parser.setIsAlias(true);
                    }
                }
            }
            else if (!segmentId.equals("0")) {
                // account for aliases that maybe in the primary site map and
                // have not yet been overriden
                // this is for the case when the request is processed for
                // segment id other than "0" (primary id)
                xpath = "//aliases/alias[("+
                       XPATH_VALUE+"="+toAliasLiteral(alias)+
                       " or "+
                       XPATH_VALUE+"="+toAliasLiteral(aliasAlternative)+")"+
                       " and "+
                       "ancestor::segment["+
                       "@id='0'"+
                   "]]";
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Setting Up Alias Primary: "+xpath);
                }
                Element selectedNode = (Element) mDocument.selectSingleNode(xpath);
                if (selectedNode!=null) {
                    parser.setAlias(selectedNode.getText());
                    parser.setSiteName(siteName);
                    parser.setIsAlias(true);
                }
            }
        }
        if (mLogger.isDebugEnabled()) {
            mLogger.debug("Setting Up Alias UrlParser: "+parser);
        }
        // The parser's earlier state also counts here, so a parser that was already flagged as an
        // alias causes a cache entry even when every search above failed.
        if (parser.isAlias()) {
            String aliasKey = (segmentId + "::" + alias);
            aliasKey.hashCode();
            String aliasAlternativeKey = (segmentId + "::" + aliasAlternative);
            aliasAlternativeKey.hashCode();
            synchronized(sAliasCache) {
                String aliasName = parser.getAlias();
                // Both slash forms get the same alias text and the passed site name; existing
                // entries, including holes, are kept.
                if (!sAliasCache.containsKey(aliasKey)) {
                    sAliasCache.put(aliasKey, new AliasCacheData(aliasName,siteName));
                }
                if (!sAliasCache.containsKey(aliasAlternativeKey)) {
                    sAliasCache.put(aliasAlternativeKey, new AliasCacheData(aliasName,siteName));
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; a later setDocument does not
     * replace it.
     */
    public synchronized ReadOnlySiteMapXml getReadOnlySiteMap() {
        if (mReadOnlySiteMap == null) {
            mReadOnlySiteMap = new ReadOnlySiteMapXml(mDocument, "");
        }
        return mReadOnlySiteMap;
    }
}
