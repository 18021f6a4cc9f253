/*
 * Loads a site-map XML document, passes its root through AdaptiveMigrationFactory, and answers
 * navigation queries about its segments, nodes, links and aliases. Each constructor except the
 * copy constructor calls initCache, which fills per-instance maps: node id to node data with query
 * parameter sets, and segment-plus-page to node ids; findNodeId ranks candidates from these maps.
 * Other lookups run XPath against the document, with node references (refid) resolved to the node
 * they name. Alias results go into two static caches shared by every instance, keyed
 * "segmentId::alias"; every access synchronizes on the map, and clearAliasCache empties both.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * BaseSiteMap handles operations on Site Map XML assets..
 */
public class BaseSiteMap implements SiteMap
{

    private static final long serialVersionUID = 1L;
    
    /**
     * Static logger for the static alias-cache methods; mLogger below is keyed by the runtime
     * class, so subclasses log under their own name.
     */
    protected static final Log LOGGER = LogFactory.getLog(BaseSiteMap.class);
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    
    private Document mDocument;
    
    /**
     * Node id to SiteMapNodeCache; a reference node's id maps to the same cache object as the node
     * it refers to.
     */
    private Map mNodeMap = new ConcurrentHashMap();
    /**
     * Keys are "segmentId::pageName"; values are lists of node ids whose page link has that page
     * name in that segment.
     */
    private Map mSegmentPageNodeMap = new ConcurrentHashMap();
    /**
     * Node id to SiteMapNodeTreeCache, filled by walkNodes.
     */
    private Map mTreeMap = new ConcurrentHashMap();
    private ReadOnlySiteMapXml mReadOnlySiteMap = null;
    private String mSelectedNodeId;
    
    /**
     * Read once when the class loads, so a later change to the global configuration does not
     * change how aliases are matched or cached.
     */
    private static final boolean CASE_SENSITIVE = ApplicationConfig.getInstance().getGlobalConfig().isCaseSensitiveUrls();
    /**
     * When URLs are not case sensitive, the alias text in the document is lower-cased before
     * comparison. The value it is compared with is lower-cased the same way.
     */
    private static final String XPATH_VALUE = CASE_SENSITIVE ? "." : XpathUtils.lowerCaseFunction(".");

    /**
     * Escapes the value into an XPath string literal and, when URLs are not case sensitive, wraps
     * it in the same lower-case function that XPATH_VALUE applies to the document text, so both
     * sides of the comparison are lowered.
     */
    private static String aliasLiteral(String value)
    {
        String literal = xpathLiteral(value);
        return CASE_SENSITIVE ? literal : XpathUtils.lowerCaseFunction(literal);
    }
    
    /**
     * Shared by all instances. A key maps either to an alias and site name or, for an entry made
     * with the no-argument constructor, to a null alias that marks a "hole": a lookup already
     * known to fail. The map type follows CASE_SENSITIVE.
     */
    private static Map<String, AliasCacheData> sAliasCache = CASE_SENSITIVE ? new HashMap() :
    	new CaseInsensitiveMap();
    
    /**
     * Holds the AliasInfo found by getAliasInfo, including a null result, so a failed lookup is
     * remembered and not rebuilt until clearAliasCache runs.
     */
    private static Map<String, AliasInfoCacheData> sAliasInfoCache = CASE_SENSITIVE ? new HashMap() :
    	new CaseInsensitiveMap();

    
    /**
     * A null mAlias is how isAliasHole and isAliasSetup tell a hole from a real alias.
     */
    private static class AliasCacheData
    {
    	private String mAlias;
    	private String mSite;
    	
    	AliasCacheData() {}
    	AliasCacheData(String alias, String site)
    	{
    		mAlias = alias;
    		mSite = site;
    	}
    	
    	public String getAlias() { return mAlias; }
    	public String getSiteName() { return mSite; }
    }
    
    /**
     * Wraps the result so that a cached null AliasInfo is still a present map entry. Because this
     * is an inner, non-static class, each instance also holds a reference to the BaseSiteMap that
     * created it.
     */
    private class AliasInfoCacheData
    {
    	private AliasInfo mAliasInfo;
    	
    	AliasInfoCacheData(AliasInfo info)
    	{
    		mAliasInfo = info;
    	}
    	
    	public AliasInfo getAliasInfo()
    	{
    		return mAliasInfo;
    	}
    }
    
    /**
     * Create a new BaseSiteMap object from the supplied XML string.
     *
     * @param xml        XML text of site map
     */
    public BaseSiteMap(String xml)
    {
    	// The migrated root is detached from the parsed document so that it can become the root of
    	// a new one; initCache then builds the lookup maps from that document.
    	Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(xml).getRootElement());
        mDocument = DocumentHelper.createDocument((Element)root.detach());
        initCache();
    }

    /**
     * Create a new BaseSiteMap object from the supplied XML file.
     * @param xml        XML file of site map
     */
    public BaseSiteMap(File xml)
    {
    	// Same steps as the String constructor, reading the XML from a file.
    	Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(xml).getRootElement());
        mDocument = DocumentHelper.createDocument((Element)root.detach());
        initCache();
    }

    /**
     * Create a new BaseSiteMap object from the supplied XML input stream.
     * @param xml        XML input stream of site map
     */
    public BaseSiteMap(InputStream xml)
    {
    	// Same steps as the String constructor, reading the XML from a stream.
    	Element root = AdaptiveMigrationFactory.migrate(Dom4jUtils.newDocument(xml).getRootElement());
        mDocument = DocumentHelper.createDocument((Element)root.detach());
        initCache();
    }

    /**
     * Create a new BaseSiteMap object from an existing BaseSiteMap.
     * @param that BaseSiteMap to copy
     */
    public BaseSiteMap(BaseSiteMap that)
    {
        // create a copy (in a different document)
        mDocument = Dom4jUtils.newDocument();        
        // When the source has no document, the copy keeps a new document with no root.
        if (that.mDocument != null)
        {
	        // createCopy gives a deep copy of the element tree, so edits to one document do not
	        // reach the other.
	        mDocument.setRootElement(that.mDocument.getRootElement().createCopy());
        }
        
        // create a copy of the cached data
        mNodeMap = new ConcurrentHashMap(that.mNodeMap);
        // These are new maps, but the SiteMapNodeCache objects, page-id lists and tree caches
        // inside them are the same objects as in the source.
        mSegmentPageNodeMap = new ConcurrentHashMap(that.mSegmentPageNodeMap);
        mTreeMap = new ConcurrentHashMap(that.mTreeMap);
        
        // copy other data members from "that"
        mSelectedNodeId = that.mSelectedNodeId;
    }


    @Override
    public Document getDocument()
    {
        return mDocument;
    }

    /**
     * Only the document is replaced; the node, page and tree maps built from the earlier document
     * stay as they were.
     */
    public void setDocument(Document doc)
    {
        mDocument = doc;
    }

    @Override
    public List getNodeIds(String segmentId, String pageName)
    {
        // NODE_TYPE_ALL adds no visibility filter to the XPath query.
        return getNodeIds(segmentId, pageName, NODE_TYPE_ALL);
    }
    
    @Override
    public List getNodeIds(String segmentId, String pageName, int nodeType)
    {
        // The ids come back in the order the XPath query returns the nodes; an unknown segment
        // gives an empty list.
        List nodes = getNodeElements(segmentId, pageName, nodeType);
        List ids = new ArrayList(nodes.size());

        for (Iterator i = nodes.iterator(); i.hasNext();)
        {
            ids.add(((Element) i.next()).valueOf("@id"));
        }

        return ids;
    }

    @Override
    public boolean isNodeVisibleInBreadcrumb(String nodeId)
    {
        boolean visible = false;
        Element node = getNodeElement(nodeId);
        if(node != null)
        {
            // valueOf returns an empty string when the attribute is missing, so a node without it
            // counts as hidden; the comparison ignores case.
            visible = "true".equalsIgnoreCase(node.valueOf("link/@visible-in-breadcrumbs"));
        }
        return visible;
    }
    

    @Override
    public boolean containsNode(String id)
    {
        // Searches every segment and counts reference nodes by their own id attribute.
        return mDocument.getRootElement().selectSingleNode("//node[@id=" + xpathLiteral(id) + "]") != null;
    }

    /**
     * Returns the nodes for the specified segment and page.
     *
     * @param segmentId the segment id.
     * @param pageName  the page name.
     * @param nodeType  the type of nodes to return
     * @return the nodes.
     */
    protected List getNodeElements(String segmentId, String pageName, int nodeType)
    {
        List nodes = new ArrayList();

        // The relative path only finds segment elements that are direct children of the root.
        Element segmentElement = (Element) mDocument.getRootElement().
                selectSingleNode("segment[@id=" + xpathLiteral(segmentId) + "]");

        if (segmentElement != null)
        {
            // Strips the suffix so that a request for "home.page" matches a link value of "home".
            if (pageName.endsWith(".page"))
            {
                pageName = pageName.substring(0, pageName.length() -
                        ".page".length());
            }

            // The filter ends in " and " so it can be placed in front of the link test; for
            // NODE_TYPE_SITEMAP and page "home" the predicate reads [@visible-in-sitemap='true'
            // and link[@type='page']/value[text()='home']], tested on the node element itself.
            String nodeTypeFilter = "";
            if(nodeType == NODE_TYPE_BREADCRUMB)
            {
                nodeTypeFilter = "@visible-in-breadcrumbs='true' and ";
            }
            else if (nodeType == NODE_TYPE_SITEMAP)
            {
                nodeTypeFilter = "@visible-in-sitemap='true' and ";
            }
            else if (nodeType != NODE_TYPE_ALL)
            {
                // This check is reached only when the segment exists; with an unknown segment any
                // nodeType gives an empty list.
                throw new IllegalArgumentException("Invalid node type: " + nodeType + ", see NODE_TYPE_XXX constants in this class for valid node types.");
            }

            // The expression starts with .//node, so it is evaluated from the segment element.
            nodes = segmentElement.selectNodes(".//node[" + nodeTypeFilter + "link[@type='page']/value[text()=" + xpathLiteral(pageName) + "]]");
        }
        else
        {
            if (mLogger.isDebugEnabled())
            {
                mLogger.debug("getNodeId: segment id: " + segmentId + " not found in site map.");
            }
        }

        return nodes;
    }

    /**
     * Returns the node for the specified id.
     *
     * @param nodeId the node id.
     * @return the nodes.
     */
    protected Element getNodeElement(String nodeId)
    {
        // Returns the first matching node in any segment, or null when no node has this id.
        return (Element) mDocument.getRootElement().selectSingleNode("//node[@id=" + xpathLiteral(nodeId) + "]");
    }

    @Override
    public Map getQueryStringParameters(String nodeId)
    {
        return getQueryStringParameters(nodeId, null);
    }

    @Override
    public Map getQueryStringParameters(String nodeId, Map mergeWithParameters)
    {
        // Values from mergeWithParameters come first in each list; a Collection value is copied
        // into a new list and any other value becomes a one-item list of its toString. For
        // example, merging {a: "1"} with a node parameter a=2 gives a: ["1", "2"].
        Map params = new HashMap();

        if (mergeWithParameters != null)
        {
            for (Iterator i = mergeWithParameters.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();

                Object value = entry.getValue();

                if (Collection.class.isAssignableFrom(value.getClass()))
                {
                    params.put(entry.getKey(), new LinkedList(
                            (Collection) value));
                }
                else
                {
                    List tmp = new LinkedList();
                    tmp.add(entry.getValue().toString());
                    params.put(entry.getKey(), tmp);
                }
            }
        }

        // nodeId must name an existing node, because the result is used without a null check.
        Element node = getNodeElement(nodeId);

        List parameters = node.selectNodes("link/query-string/parameter");

        if (parameters != null)
        {
            for (Iterator i = parameters.iterator(); i.hasNext();)
            {
                Element param = (Element) i.next();

                // Missing name or value children give empty strings, so such a parameter is stored
                // under the key "".
                String key = param.valueOf("name");
                String value = param.valueOf("value");

                List tmp = (List) params.get(key);

                if (tmp != null)
                {
                    tmp.add(value);
                }
                else
                {
                    tmp = new LinkedList();
                    tmp.add(value);
                    params.put(key, tmp);
                }
            }
        }

        return params;
    }

    @Override
    public boolean getPreserveQueryStringData(String nodeId)
    {
    	Element nodeElement = getNodeElement(nodeId);
    	// Only the exact lower-case text "true" turns the flag on; the node must exist.
    	return "true".equals(nodeElement.valueOf("link/query-string/@preserve-qs-data"));
    }

    @Override
    public Element toElement()
    {
    	// The Version attribute is set on the live root, so getDocument also shows it afterwards;
    	// the caller gets a detached deep copy.
    	mDocument.getRootElement().addAttribute("Version", "3.1.1.0");
    	return mDocument.getRootElement().createCopy();
    }

    /**
     * Rename of the root element is not a supported operation. a warning will be
     * logged.
     */
    @Override
    public Element toElement(String elementName)
    {
        mLogger.warn("Renaming the root element is not supported.");

        // The requested name is ignored and the root keeps its own name.
        return toElement();
    }

    @Override
    public String getSelectedNodeId()
    {
        return mSelectedNodeId;
    }

    @Override
    public void setSelectedNodeId(String selectedNodeId)
    {
        mSelectedNodeId = selectedNodeId;
    }

    /**
     * Getting alias info for a specific segment.
     * 
     * @param segmentId
     *            segment id.
     * @param alias
     *            alias string
     * @return the alias info, or null if no matching node was found
     */
    @Override
    public AliasInfo getAliasInfo(String segmentId, String alias)
    { 	
        // check our cache for this alias
        String key = segmentId + "::" + alias;
        int hash = key.hashCode();
        
        if(mLogger.isDebugEnabled())
        {
        	mLogger.debug("Using Alias Key: " + key);
        }
        
        // look up to see if we have created alias
        AliasInfoCacheData aliasInfoCacheData = null;
        // The cache is static, so a result stored by one site map is returned to every instance
        // asked for the same segment and alias.
        synchronized(sAliasInfoCache)
        {
            aliasInfoCacheData = sAliasInfoCache.get(key);
        }
        
        // if we have replace without building
        if( null != aliasInfoCacheData )
        {
        	if(mLogger.isDebugEnabled())
            {
            	mLogger.debug("Using Alias Info: " + aliasInfoCacheData.getAliasInfo());
            }

        	// A cached entry is returned even when it holds null.
        	return aliasInfoCacheData.getAliasInfo(); 
        }
        
        if(mLogger.isDebugEnabled())
        {
        	mLogger.debug("Building Alias Info.");
        }
        
        // otherwise build the data
        AliasInfo aliasInfo = null;
        String xpath = null;
        List nodes;
        String pageName = null;
        String selectedNodeId = null;

        Element selectedNode = null;
        // Finds nodes in the segment whose page link has a following sibling aliases/alias equal
        // to the alias; in case-sensitive mode, segment "1" and alias "about" give
        // //segment[@id='1']//node[./link[@type='page' and
        // following-sibling::aliases/alias[.='about']]].
        xpath = "//segment[@id=" + xpathLiteral(segmentId) +
                "]//node[./link[@type='page' and following-sibling::aliases/alias" +
                "[" + XPATH_VALUE + "=" + aliasLiteral(alias) + "]]]";
        if(mLogger.isDebugEnabled())
    	{
        	mLogger.debug("Alias Xpath: \"" + xpath + "\"");
        }
        nodes = mDocument.selectNodes(xpath);

        // Reference nodes are tried only when there is no direct hit; two or more direct hits
        // leave aliasInfo null, and that null is cached.
        if (nodes.size() == 0)
        {
            // process alias node
            xpath = "//segment[@id=" + xpathLiteral(segmentId) + "]//node[@refid]";
            if(mLogger.isDebugEnabled())
        	{
            	mLogger.debug("Alias References Xpath: \"" + xpath + "\"");
            }
            // For each reference node in the segment, the referent is looked up anywhere in the
            // document by id and must carry the alias; the first referent that matches exactly
            // once ends the loop.
            List refNodes = mDocument.selectNodes(xpath);

            // iterate through referenced nodes
            String currentNodeId = null;
            for (Iterator iter = refNodes.iterator(); iter.hasNext();)
            {
                // select node
                Element refNode = (Element) iter.next();
                // get reference id
                String refNodeId = refNode.attributeValue("refid");
                // Keeps the reference node's own id, so the AliasInfo reports the id inside this
                // segment rather than the referent's id.
                currentNodeId = refNode.attributeValue("id");
                // get xpath
                xpath = "//node[@id=" + xpathLiteral(refNodeId) +
                        " and./link[@type='page' and following-sibling::aliases/alias"
                        + "[" + XPATH_VALUE + "=" + aliasLiteral(alias) + "]]]";
                if(mLogger.isDebugEnabled())
            	{
                	mLogger.debug("Alias Referent Xpath: \"" + xpath + "\"");
                }
                nodes = mDocument.selectNodes(xpath);
                
                // one hit
                if (nodes.size() == 1)
                {
                    break;
                }
            }

            // process results if one was found
            if (nodes.size() == 1)
            {
                selectedNode = (Element) nodes.get(0);
                
                selectedNodeId = currentNodeId;
                // The page name and query parameters come from the referent, which holds the link.
                pageName = selectedNode.element("link").element("value").getText();
                aliasInfo = new AliasInfo(alias, selectedNodeId,
                        pageName);
                List parameterList = selectedNode.selectNodes("link/query-string/parameter");

                setQueryParameters(aliasInfo, parameterList);
            }
        }
        else if (nodes.size() == 1)
        {
            selectedNode = (Element) nodes.get(0);
            selectedNodeId = selectedNode.attributeValue("id");
            pageName = selectedNode.element("link").element("value").getText();
            aliasInfo = new AliasInfo(alias, selectedNodeId,
                    pageName);

            List parameterList = selectedNode.selectNodes("link/query-string/parameter");

            setQueryParameters(aliasInfo, parameterList);
        }
        
        if(mLogger.isDebugEnabled())
    	{
        	mLogger.debug("Using Alias Info: " + aliasInfo);
        }
        
        synchronized(sAliasInfoCache)
        {
        	// If another thread stored an entry first, that entry is kept, but this call still
        	// returns its own result.
        	if(!sAliasInfoCache.containsKey(key))
        	{
        		sAliasInfoCache.put(key, new AliasInfoCacheData(aliasInfo));
        	}
        }
        
        return aliasInfo;
    }
    
    @Override
    public String findNodeId(RequestContext context)
    {
        String nodeId = null;
        String page = context.getPageName();
        // Only the first segment of the user's profile is used to choose the node.
        String segmentId = context.getSession().getUserProfile().getSegments().first().getId();

        // The page name is used exactly as the request gives it; it must match the link value text
        // stored by insertSegmentPageNodeCache, so no ".page" suffix is stripped here. No entry
        // gives null.
        List nodeList = (List)mSegmentPageNodeMap.get(getSegmentPageKey(segmentId, page));

        if(nodeList != null)
        {
            int nodeListSize = nodeList.size();
            if(nodeListSize == 1)
            {
                // only 1 page for that page name so we are done
                nodeId = (String)nodeList.get(0);
            }
            else if(nodeListSize > 1)
            {
                // multiple pages with the same name, so we need to use some criteria to determine which node was requested
                // use query string provided in request to determine node
                Map parameterMap = context.getRequest().getParameterMap();

                // Each request parameter's values become a set, so repeated values and their order
                // no longer count.
                Set parameterMapKeys = parameterMap.keySet();
                Map modParameterMap = new HashMap();

                for(Iterator iter = parameterMapKeys.iterator(); iter.hasNext();)
                {
                    String key = (String)iter.next();
                    String[] values = (String[])parameterMap.get(key);
                    Set valuesSet = new HashSet();
                    for(int i=0; i<values.length; i++)
                    {
                        valuesSet.add(values[i]);
                    }
                    modParameterMap.put(key, valuesSet);
                }

                List rankList = new ArrayList();

                for(Iterator iter = nodeList.iterator(); iter.hasNext();)
                {
                    // get query string parameters for that node
                    String candidateId = (String)iter.next();
                    // For a reference id this is the referent's cache, so the candidate is scored
                    // on the referent's parameters.
                    SiteMapNodeCache cachedNode = (SiteMapNodeCache)mNodeMap.get(candidateId);
                    SiteMapNodeRankingScore nodeRankingScore = new SiteMapNodeRankingScore(candidateId);

                    Map curNodeParameterMap = cachedNode.getParameterMap();
                    Set keys = curNodeParameterMap.keySet();
                    int numOfMatches = 0;
                    int numOfParameters = 0;

                    for(Iterator iterator = keys.iterator(); iterator.hasNext();)
                    {
                        // compare query string parameters
                        String curNodeParameterkey = (String)iterator.next();
                        Set curNodeParameterValues = (Set)curNodeParameterMap.get(curNodeParameterkey);
                        // numOfParameters counts the distinct values of all the node's parameters;
                        // numOfMatches counts those values the request also carries.
                        numOfParameters += curNodeParameterValues.size();
                        Set modParameterValues = (Set)modParameterMap.get(curNodeParameterkey);
                        if(modParameterValues != null)
                        {
                            if(curNodeParameterValues.equals(modParameterValues))
                            {
                                numOfMatches += curNodeParameterValues.size();
                            }
                            else
                            {
                                String[] curNodeParameterValuesArray = (String[])curNodeParameterValues.toArray(new String[curNodeParameterValues.size()]);
                                for(int i=0; i< curNodeParameterValuesArray.length; i++)
                                {
                                    String curParameterValue = curNodeParameterValuesArray[i];
                                    if(modParameterValues.contains(curParameterValue))
                                    {
                                        numOfMatches++;
                                    }
                                }
                            }
                        }
                    }
                    // The score is the matched share plus the match count. With request a=1, a
                    // node with a={1}, b={2} scores 1/2+1 = 1.5 and a node with a={1} scores 1/1+1
                    // = 2, so the second wins. Nodes without parameters keep the score the
                    // SiteMapNodeRankingScore constructor gives them.
                    if(numOfParameters != 0)
                    {
                        // only calculate if number of paramters is not equal to zero
                        nodeRankingScore.setRankScore(new Double( ((double) numOfMatches / numOfParameters) + numOfMatches));
                    }
                    rankList.add(nodeRankingScore);
                }
                // Sorting ascending by the scores' natural order and then reversing puts the
                // highest score first; because the sort is stable, the reverse makes the last of
                // several equal candidates in nodeList win.
                Collections.sort(rankList);
                Collections.reverse(rankList);
                nodeId = ((SiteMapNodeRankingScore)rankList.get(0)).getId();
            }
        }

        return nodeId;
    }

    /**
     * Adds each parameter's name and value text in document order; each parameter needs both a
     * name and a value child.
     */
    private void setQueryParameters(AliasInfo aliasInfo, List parameters)
    {
        for (Iterator iter = parameters.iterator(); iter.hasNext();)
        {
            Element parameterElement = (Element) iter.next();
            Element paramName = parameterElement.element("name");
            Element paramValue = parameterElement.element("value");

            aliasInfo.addQueryParameter(paramName.getText(), paramValue.getText());
        }
    }

    /**
     * Builds the node map first and then the page map of every segment element found anywhere in
     * the document; findNodeId needs both.
     */
    private void initCache()
    {
        buildNodeCache();
        List segmentList = mDocument.selectNodes("//segment");
        for(Iterator iter = segmentList.iterator(); iter.hasNext();)
        {
            Element segment = (Element)iter.next();
            String segmentId = segment.attributeValue("id");
            buildSegmentPageNodeCache(segmentId);
        }
    }

    /**
     * Recursively records the tree under siteMapNodeTreeCache. A reference node is replaced by its
     * referent, but the reference's id is passed on as currentId so the referent is recorded under
     * that id. A later put with the same id replaces the earlier tree cache.
     */
    protected void walkNodes(Element node, Element parentNode, String currentId, SiteMapNodeTreeCache siteMapNodeTreeCache)
    {
        if(node.attribute("refid") != null)
        {
            String refId = node.attributeValue("refid");
            Element refNode = (Element)mDocument.selectSingleNode("//node[@id=" + xpathLiteral(refId) + "]");
            currentId = node.attributeValue("id");
            walkNodes(refNode, parentNode, currentId, siteMapNodeTreeCache);
        }
        else
        {
            SiteMapNodeTreeCache siteMapNodeTreeCacheChild = new SiteMapNodeTreeCache();
            String nodeId = node.attributeValue("id");
            if(currentId != null)
            {
                nodeId = currentId;
            }
            siteMapNodeTreeCache.addChild(nodeId);
            siteMapNodeTreeCacheChild.setId(nodeId);
            siteMapNodeTreeCacheChild.setParentId(siteMapNodeTreeCache.getId());
            // Each node id maps to its own tree cache.
            mTreeMap.put(nodeId, siteMapNodeTreeCacheChild);

            List children = node.selectNodes("node");
            if(children.size() > 0)
            {
                // Each child id is also added to the tree cache stored under parentNode's id, so
                // that cache must already be in mTreeMap when the node has children.
                SiteMapNodeTreeCache parentSiteMapNodeTreeCache = (SiteMapNodeTreeCache) mTreeMap.get(parentNode.attributeValue("id"));
                for(Iterator iter = children.iterator(); iter.hasNext();)
                {
                    Element childNode = (Element)iter.next();
                    parentSiteMapNodeTreeCache.addChild(childNode.attributeValue("id"));
                    walkNodes(childNode, node, null, siteMapNodeTreeCacheChild);
                }
            }
        }
    }

    /**
     * Non-reference nodes come first so that their cache objects exist when reference nodes copy
     * them. Each of these nodes needs a label and a link, and a page link also needs a
     * query-string element. Repeated parameter names collect their values into one set.
     */
    private void buildNodeCache()
    {
        List nodes = mDocument.selectNodes("//node[not(@refid)]");
        for(Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Element node = (Element)iter.next();
            String id = node.attributeValue("id");
            String label = node.element("label").getText();
            Element linkElement = node.element("link");
            String linkType = linkElement.attributeValue("type");
            Map nodeParameterMap = new HashMap();

            if(linkType.equals("page"))
            {

                Element queryStringElement = linkElement.element("query-string");
                List parameterElements = queryStringElement.elements("parameter");
                for(Iterator iterator = parameterElements.iterator(); iterator.hasNext();)
                {
                    Element parameterElement = (Element)iterator.next();
                    Element nameElement = parameterElement.element("name");
                    String name = nameElement.getText();
                    Element valueElement = parameterElement.element("value");
                    String value = valueElement.getText();
                    Set values = (Set)nodeParameterMap.get(name);
                    if(values == null)
                    {
                        values = new HashSet();
                        values.add(value);
                        nodeParameterMap.put(name, values);
                    }
                    else
                    {
                        values.add(value);
                    }
                }
            }
            SiteMapNodeCache siteMapNodeCache = new SiteMapNodeCache(id, label);
            siteMapNodeCache.setParameterMap(nodeParameterMap);
            mNodeMap.put(id, siteMapNodeCache);
        }
        
        // Every refid must name a non-reference node, since ConcurrentHashMap does not accept the
        // null value get would otherwise return.
        nodes = mDocument.selectNodes("//node[@refid]");
        for(Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Element node = (Element)iter.next();
            String id = node.attributeValue("id");
            String refId = node.attributeValue("refid");

            mNodeMap.put(id, mNodeMap.get(refId));
        }

    }

    /**
     * Reference nodes are indexed under their own id but by the page of their referent, which may
     * lie outside the segment; when several nodes share a page, the list has more than one id and
     * findNodeId ranks them.
     */
    private void buildSegmentPageNodeCache(String segmentId)
    {

        //process nodes without reference ids
        List nodes = mDocument.selectNodes("//segment[@id=" + xpathLiteral(segmentId) + "]//node[not(@refid)]");

        for(Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Element node = (Element)iter.next();
            String id = node.attributeValue("id");
            insertSegmentPageNodeCache(node, id, segmentId);
        }

        //process nodes with reference ids
        nodes = mDocument.selectNodes("//segment[@id=" + xpathLiteral(segmentId) + "]//node[@refid]");
        for(Iterator iter = nodes.iterator(); iter.hasNext();)
        {
            Element node = (Element)iter.next();
            String refId = node.attributeValue("refid");
            Element refNode = (Element)mDocument.selectSingleNode("//node[@id=" + xpathLiteral(refId) + "]");
            String id = node.attributeValue("id");
            insertSegmentPageNodeCache(refNode, id, segmentId);
        }
    }

    /**
     *
     * @param node
     * @param resolvedNodeId is the nodeId in the original sitemap when we are processing references to other nodes.
     *  If a node does not have a reference then this would be the same as the id attribute
     * in the node.
     * @param segmentId
     */
    private void insertSegmentPageNodeCache(Element node, String resolvedNodeId, String segmentId)
    {
        // Links of other types have no page name and are left out. For segment "1" and page value
        // "home" the key is "1::home"; the list is created on first use and put back each time.
        String linkType = node.element("link").attributeValue("type");
        if(linkType.equals("page"))
        {
            // only page links have a page name
            String page = node.element("link").element("value").getText();

            String compositeKey = getSegmentPageKey(segmentId, page);

            List pageNodeList = (List)mSegmentPageNodeMap.get(compositeKey);

            if(pageNodeList == null)
            {
                pageNodeList = new ArrayList();
            }

            pageNodeList.add(resolvedNodeId);
            mSegmentPageNodeMap.put(compositeKey, pageNodeList);
        }
    }

    /**
     * Uses the same "::" format as the alias keys, but these keys live in a different map.
     */
    private String getSegmentPageKey(String segmentId, String page)
    {
        return segmentId + "::" + page;
    }

    /**
     * Builds an XPath string literal for an arbitrary value, as XpathUtils.escape does: for
     * example a'b"c becomes concat('a', "'", 'b"c'). A null value becomes the text "null".
     */
    private static String xpathLiteral(String value)
    {
        return XpathUtils.escape(value);
    }
    
    @Override
    public String getNodeLinkUrl(String nodeId, RequestContext context)
    {
        // Returns an empty string when the node is missing or its link value is empty. A page link
        // is resolved through context.getPageLink, a url link is used as it is, and any other type
        // gets no base but still gets the query string.
        StringBuffer url = new StringBuffer();
        
        Element node = getNodeElement(nodeId);
        
        if (null != node)
        {
        	String linkValue = getNodeLinkValue(node);
        	
        	if (StringUtils.isNotEmpty(linkValue))
        	{
	            String linkType = getNodeLinkType(node);
	            
	            if (linkType.equals("page"))
	            {
	            	url.append(context.getPageLink(linkValue));
	            }
	            else if (linkType.equals("url"))
	            {
	            	url.append(linkValue);
	            }
	            
	            boolean addAmp = false;
	            
	            if (getPreserveQueryStringData(nodeId))
	            {
	            	// The request's query string is appended without being encoded again and comes
	            	// before the node's parameters.
	            	String requestQs = context.getRequest().getQueryString();
	            	
	            	if (StringUtils.isNotEmpty(requestQs))
	            	{
	            		addAmp = true;
	            		url.append("?").append(requestQs);
	            	}
	            }
	            
	            Map qs = getQueryStringParameters(nodeId);
	            
	            // Parameters follow HashMap order, which is unspecified. For page link "home",
	            // request query "a=1" and node parameter b="c d", the result is
	            // getPageLink("home") + "?a=1&b=c+d", since URLEncoder turns a space into '+'.
	            for (Iterator i = qs.keySet().iterator(); i.hasNext();)
	            {
	            	String key = (String)i.next();
	            	List values = (List)qs.get(key);
	            	
	            	if (values != null)
	            	{
		            	for (Iterator j = values.iterator(); j.hasNext();)
		            	{
		            		String value = (String)j.next();
		            		
		            		// addAmp records whether a '?' is already in the URL, so the first
		            		// parameter gets '?' and the rest get '&'; an empty value gives
		            		// "key=".
		            		if (!addAmp)
		            		{
		            			url.append("?");
		            			addAmp = true;
		            		}
		            		else
		            		{
		            			url.append("&");
		            		}
		            		
		            		try
		            		{
		            			url.append(URLEncoder.encode(key, "UTF-8"))
		            			   .append("=")
		            			   .append(StringUtils.isNotEmpty(value) ? URLEncoder.encode(value, "UTF-8") : "");
		            		}
		            		catch (UnsupportedEncodingException e)
		            		{
		            			// Every Java platform must support UTF-8, so this path is not
		            			// expected to run; it only wraps the checked exception.
		            			throw new RuntimeException(e);
		            		}
		            	}
	            	}
	            }
        	}
        }
        
        return url.toString();
    }
    
    protected String getNodeLinkTarget(Element node)
    {    	
    	// valueOf gives an empty string when the link has no target attribute.
    	return node.valueOf("link/@target");
    }
    
    protected String getNodeLinkValue(Element node)
    {
    	return node.valueOf("link/value");
    }
    
    protected String getNodeLinkType(Element node)
    {
    	return node.valueOf("link/@type");
    }
    
    public String getNodeLinkType(String nodeId)
    {
        Element node = getNodeElement(nodeId);
        // Returns null for an unknown node but an empty string for a node whose link has no type.
        return null == node ? null : getNodeLinkType(node);
    }
    
    @Override
    public String getNodeLinkTarget(String nodeId) {
        Element node = getNodeElement(nodeId);
        return null == node ? null : getNodeLinkTarget(node);
    }
    
    public static void clearAliasCache()
    {
    	// Each cache is cleared under its own lock, so between the two blocks another thread can
    	// see the alias cache empty while the info cache still holds entries.
    	synchronized (sAliasCache)
    	{
    		sAliasCache.clear();
    	}
    	
    	synchronized (sAliasInfoCache)
    	{
    		sAliasInfoCache.clear();
    	}
    }
    
    /**
     * True only when the key is cached with a null alias; a key that was never cached is not a
     * hole.
     */
    public static boolean isAliasHole(String alias, String segmentId)
    {
    	String key = segmentId + "::" + alias;
    	
    	if(LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Checking Alias Hole: " + key);
    	}
    	
    	boolean isHole = false;
    	
    	AliasCacheData cacheData = null;
    	synchronized(sAliasCache)
    	{
    		cacheData = sAliasCache.get(key);
    	}
    	
    	if( null != cacheData )
    	{
    		String aliasName = cacheData.getAlias();
    		isHole = null == aliasName;
    	}
    	
    	if(LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Alias Hole for " + key + " = " + isHole);
    	}

    	return isHole;
    }
    
    public static void createAliasHole(String alias, String segmentId)
    {
    	if(LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Creating Alias Hole: " + segmentId + "::" + alias);
    	}
    	
    	String aliasAlternative;
        // Produces the other spelling of the alias: "about" becomes "about/" and "about/" becomes
        // "about".
        if( alias.lastIndexOf("/") == (alias.length() - 1) ) 
        {
          aliasAlternative = alias.substring(0, alias.lastIndexOf("/"));
        }
        else 
        {
          aliasAlternative = alias + "/";
        }
    	
    	synchronized(sAliasCache)
    	{
    		// Both spellings are stored as holes, replacing any entry already there.
    		sAliasCache.put(segmentId + "::" + alias, new AliasCacheData());
    		sAliasCache.put(segmentId + "::" + aliasAlternative, new AliasCacheData());
    	}
    }
    
    /**
     * Returns true when anything is cached for the key, after copying the cached result into the
     * parser; a hole sets only isAlias to false. On false the parser is not touched.
     */
    public static boolean isAliasSetup(String alias, String segmentId, URLParser parser)
    {
    	// look up to see if we already processed this alias for this segment
    	String key = segmentId + "::" + alias;
    	
    	if(LOGGER.isDebugEnabled())
    	{
    		LOGGER.debug("Checking Alias Setup: " + key);
    	}

    	AliasCacheData aliasCacheData = null;
    	synchronized(sAliasCache)
    	{
    		aliasCacheData = sAliasCache.get(key);
    	}
    	
    	if( null != aliasCacheData ) 
    	{
    		// look to see if we are an alias hole
    		if( null == aliasCacheData.getAlias() )
    		{
    			parser.setIsAlias(false);
    		}
    		else
    		{
    			// replace alias info without building
    			parser.setAlias(aliasCacheData.getAlias());
    			parser.setSiteName(aliasCacheData.getSiteName());
    			parser.setIsAlias(true);
    		}
    		
    		return true;
    	}
    	
    	return false;
    }
    
    

    /**
     * Setup alias for a specific segment.
     * @param alias        alias string
     * @param segmentId    segment id
     * @param parser       url parser
     * @param siteName     site name stored with a found alias
     */
    @Override
    public void setupAlias(String alias, String segmentId, URLParser parser,
                           String siteName)
    {
    	
    	// look up to see if we already processed this alias for this segment
    	if(isAliasSetup(alias, segmentId, parser))
    	{
    		return;
    	}
    	
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting Up Alias: " + segmentId + "::" + alias);
        }
        
        String aliasAlternative;
        // Same trailing-slash rule as createAliasHole, so "news" is also looked up as "news/".
        if( alias.lastIndexOf("/") == (alias.length() - 1) ) 
        {
          aliasAlternative = alias.substring(0, alias.lastIndexOf("/"));
        }
        else 
        {
          aliasAlternative = alias + "/";
        }
        
        StringBuilder xpath = new StringBuilder();
        // look at first level aliases
        xpath.append("//aliases/alias[(" + XPATH_VALUE + "=").append(aliasLiteral(alias))
                .append(" or " + XPATH_VALUE + "=").append(aliasLiteral(aliasAlternative))
                .append(") and ancestor::segment[@id=")
                .append(xpathLiteral(segmentId) + "]]");
        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting Up Alias Xpath: " + xpath.toString());
        }
        List nodes = mDocument.selectNodes(xpath.toString());
        Element selectedNode = null;

        // The parser gets the alias text as written in the document, which may be the other
        // spelling. Two or more first-level hits set nothing, and the searches below are skipped.
        if (nodes.size() == 1)
        {
            selectedNode = (Element) nodes.get(0);
            parser.setAlias(selectedNode.getText());
            parser.setSiteName(siteName);
            parser.setIsAlias(true);
        }

		/*
		 * only search further when the first level lookup found nothing
		 */
		if ( nodes.size() == 0 )
		{
            // look at aliases that are used for references
            xpath= new StringBuilder();
            xpath.append("//segment[@id=" +
                        xpathLiteral(segmentId) + "]//descendant::node[@refid]");
            if(mLogger.isDebugEnabled())
            {
                mLogger.debug("Setting Up Alias References Xpath: " + xpath.toString());
            }
            List refNodes = mDocument.selectNodes(xpath.toString());

            // if we have references
            if (refNodes.size() > 0)
            {
            	for (Iterator iterator = refNodes.iterator(); iterator.hasNext(); )
            	{
                  Element node = (Element) iterator.next();
                  // get aliases for referenced node
                  xpath= new StringBuilder();
                  // The path starts with //, so it is evaluated from the document root and not
                  // from the reference node. It matches alias elements anywhere below the
                  // referent. Each hit sets the parser again, so the last matching reference wins.
                  xpath.append("//node[@id=" +
                              xpathLiteral(node.attributeValue("refid")) + "]//aliases/alias[" + XPATH_VALUE + "=").append(aliasLiteral(alias)).append(" or " +
                                XPATH_VALUE + "=").append(aliasLiteral(aliasAlternative)).append
                                ("]");
                  if(mLogger.isDebugEnabled())
                  {
                      mLogger.debug("Setting Up Alias Referent Xpath: " + xpath.toString());
                  }
                  selectedNode = (Element) node.selectSingleNode(xpath.toString());
                  if (selectedNode != null)
                  {
                      parser.setAlias(selectedNode.getText());
                      parser.setSiteName(siteName);
                      parser.setIsAlias(true);
                  }
              }
            }
			/*
			 * No references: a request in a non-primary segment may be
			 * for an alias of the primary segment ("0"), so look there.
			 */
            else if(!segmentId.equals("0"))
            {
                xpath = new StringBuilder();
                
                xpath.append("//aliases/alias[(" + XPATH_VALUE + "=").append(aliasLiteral(alias))
                    .append(" or " + XPATH_VALUE + "=").append(aliasLiteral(aliasAlternative))
                    .append(") and ancestor::segment[@id='")
                    .append("0" + "']]");
                if(mLogger.isDebugEnabled())
                {
                    mLogger.debug("Setting Up Alias Primary: " + xpath.toString());
                }
                selectedNode = (Element)mDocument.selectSingleNode(xpath.toString());
                if(selectedNode != null)
                {
                    parser.setAlias(selectedNode.getText());
                    parser.setSiteName(siteName);
                    parser.setIsAlias(true);
                }
            }
            else
            {
                // No entry found for alias so search everywhere for the alias
                xpath = new StringBuilder();
                String siteIdXpath = "ancestor::site-map";
                
                xpath.append("//aliases/alias[(" + XPATH_VALUE + "=").append(aliasLiteral(alias))
                    .append(" or " + XPATH_VALUE + "=").append(aliasLiteral(aliasAlternative))
                    .append(")]");
                if(mLogger.isDebugEnabled())
                {
                    mLogger.debug("Setting Up Alias Non-Primary Segment: " + xpath.toString());
                }
                // The first alias in document order with either spelling is taken, whatever
                // segment holds it.
                selectedNode = (Element)mDocument.selectSingleNode(xpath.toString());
                if(selectedNode != null)
                {
                    parser.setAlias(selectedNode.getText());
                    parser.setIsAlias(true);
                    parser.setSiteName(siteName);
                }
            }
        }

        if(mLogger.isDebugEnabled())
        {
            mLogger.debug("Setting Up Alias UrlParser: " + parser);
        }
        
        // we found a match so lets build it
	    if ( parser.isAlias() )
	    {
	    	String aliasKey = segmentId + "::" + alias;
	    	String aliasKeyAlternative = segmentId + "::" + aliasAlternative;
	    	
        	int aliasHash = aliasKey.hashCode();
        	int aliasHashAlternative = aliasKeyAlternative.hashCode();
        	
            // store alias into cache
            synchronized(sAliasCache)
            {
            	String aliasName = parser.getAlias();
            	if(!sAliasCache.containsKey(aliasKey)){
            		sAliasCache.put(aliasKey, new AliasCacheData(aliasName, siteName));
            	}
            	if(!sAliasCache.containsKey(aliasKeyAlternative)){
            		sAliasCache.put(aliasKeyAlternative, new AliasCacheData(aliasName, siteName));
            	}
            }
        }
    }

    @Override
    public synchronized ReadOnlySiteMapXml getReadOnlySiteMap()
    {
        // Built once, on the first call, from the current document; a later setDocument does not
        // change it. The method synchronizes on this instance so only one is ever built.
        if(mReadOnlySiteMap == null)
        {
            mReadOnlySiteMap = new ReadOnlySiteMapXml(mDocument, "");
        }
        return mReadOnlySiteMap;
    }

}
