package com.melvaza.livesite.runtime.model;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.model.impl.AliasInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;

/**
 * Implementations must also be Serializable, so any state they hold has to be serializable as
 * well.
 */
public interface SiteMap extends XmlEmittable, Serializable
{
  /*
   * when searching use this node type to determine which nodes to return
   */
  static public final int NODE_TYPE_ALL = 0;
  /**
   * These are the filter values for the nodeType argument of getNodeIds. NODE_TYPE_ALL (0) applies
   * no filtering, and the two-argument getNodeIds takes no type at all.
   */
  static public final int NODE_TYPE_BREADCRUMB = 1;
  static public final int NODE_TYPE_SITEMAP = 2;

  /**
   * Get node reference(s) for a node name in a sitemap
   * 
   * @param rootId the ID of the node where you wish to search from
   * @param nodeName the name of the node in the sitemap that you are looking
   *          for
   * @return the node reference(s) for the node name if present or down stream
   *         of rootId
   */
  public List getNodeIds(String rootId, String nodeName);

  /**
   * Get node reference(s) for a node name in a sitemap
   * 
   * @param rootId the ID of the node where you wish to search from
   * @param nodeName the name of the node in the sitemap that you are looking
   *          for
   * @param nodeType filter node results. Values are defined by
   *          SiteMap.NODE_TYPE_* indicates the types of nodes to be returned
   * @return the node reference(s) for the node name if present or down stream
   *         of rootId
   */
  public List getNodeIds(String rootId, String nodeName, int nodeType);

  /**
   * Determines if a node is visible in breadcrumbs or not.
   * 
   * @param nodeId to access
   * @return true or false
   */
  public boolean isNodeVisibleInBreadcrumb(String nodeId);

  /**
   * 
   * @param nodeId
   * @return the node is in the sitemap and visibile
   */
  public boolean containsNode(String nodeId);

  /**
   * Get the query string parameters to be used when linking to the target node.
   * These are specified by the content manager editing the sitemap
   * 
   * @param lookupNodeId the node for which to get the querystring parameters
   * @return a map containing all query string parameters (unencoded) for the
   *         target node
   */
  public Map getQueryStringParameters(String lookupNodeId);

  /**
   * Get the query string parameters to be used when linking to the target node.
   * These are specified by the content manager editing the sitemap
   * 
   * @param lookupNodeId the node for which to get the querystring parameters
   * @param parameters request parameters for resolving data parameters
   * @return a map containing all query string parameters (unencoded) for the
   *         target node
   */
  public Map getQueryStringParameters(String lookupNodeId, Map parameters);

  /**
   * Determines if the data will be preserved when sitemap links are rewritten
   * or not.
   * 
   * @param lookupNodeId The node to make the determination for
   * @return true or false
   */
  public boolean getPreserveQueryStringData(String lookupNodeId);

  /**
   * Get the sitemap document directly.
   * 
   * @return the sitemap document as a Dom4j Document object
   */
  public Document getDocument();

  /**
   * Gets the node id of the selected node
   * 
   * @return the node id of the selected node or null if no selected node
   */
  public String getSelectedNodeId();

  /**
   * Sets the selected node in the sitemap document
   * 
   * @param nodeId the node id to mark as selected, null clears all selections
   */
  public void setSelectedNodeId(String nodeId);

  /**
   * Retrieve alias information for a particular node
   * 
   * @param nodeId supplied from rootId= parameter
   * @param alias supplied from alias= parameter
   * @return AliasInfo with the ID of the node and the prefix that was used to
   *         get there
   */
  public AliasInfo getAliasInfo(String nodeId, String alias);

  /**
   * Find the first node in the sitemap that matches the URI. If the URI doesn't
   * match, then return the path that was found without the ID so the node can
   * be created as needed, or returned null if we didn't process it.
   * 
   * @param requestContext the current RequestContext
   * @return the IDpath or the pathWithoutId or just null if not used
   */
  public String findNodeId(RequestContext requestContext);

  /**
   * Given a nodeID, return the href provided by the sitemap
   * 
   * @param nodeId the node to fetch the href from
   * @param context the current request context
   * @return the href
   */
  public String getNodeLinkUrl(String nodeId, RequestContext context);

  /**
   * Given a nodeID, return the target provided by the sitemap. Returns an empty
   * string if there is none.
   * 
   * @param nodeId for the target
   * @return the target or an empty string if there is none
   */
  public String getNodeLinkTarget(String nodeId);

  /**
   * @param nodeId or startpath
   * @param alias
   * @param urlParser
   * @param siteId
   */
  public void setupAlias(String nodeId, String alias, URLParser urlParser,
      String siteId);

  /**
   * Unlike getDocument, which hands out the dom4j Document, this returns a ReadOnlySiteMapXml.
   */
  public ReadOnlySiteMapXml getReadOnlySiteMap();

}
