package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.StringIDObject;
import com.melvaza.livesite.model.nodetree.NodeTreeOperation;
import com.melvaza.livesite.model.nodetree.ReadOnlyNodeTreeXml;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The XML file describing a site's hierarchical navigation structure.
 */
public class SiteMapXml extends ReadOnlySiteMapXml implements StringIDObject, DependantURIHolderIfc
{
    /** Java serialization version */
    private static final long serialVersionUID = 1L;

    public static final boolean ENABLE_REFERENCING = true;

    protected static Document getDefaultXml(long siteId)
    {
        Document doc = Dom4jUtils.newDocument();
        Element root = doc.addElement("site-map");
        // The site id is stored in base 36, so site id 100 becomes "2s". setSiteMapId(long) uses
        // the same encoding.
        root.addAttribute("id", Long.toString(siteId, 36));
        root.addAttribute("Version", "3.1.1.0");
        return doc;
    }

    public SiteMapXml(String vPath, long siteId)
    {
        super(getDefaultXml(siteId), vPath);
    }

    public SiteMapXml(Document document, String vPath)
    {
        super(document, vPath);
    }

    /**
     * Constructs a SiteMapXml instance from an existing SiteMapXml instance
     * @param siteMap the existing SiteMapXml instance
     * @param vPath the vpath of the site map
     */
    public SiteMapXml(SiteMapXml siteMap, String vPath)
    {
        // The superclass receives the source site map's document object itself, together with the
        // new vPath.
        super(siteMap.mDocument, vPath);
    }

    /**
     * Utility class to assist in figuring out target parent ID and index given as a {@link SiteMapOperation}.
     */
    protected class NodePlacement
    {
        protected final Element mParent;
        protected final int mIndex;
        protected final String mParentId;

        public NodePlacement(SiteMapOperation op)
        {
            this(op.getTargetId(), op.getPosition());
        }

        /**
         * Position 2 appends inside the target. Any other position is added to the target's index
         * among its parent's child elements. Example: a target at index 3 with position 1 gives
         * index 4, directly after it.
         */
        public NodePlacement(String targetId, int position)
        {
            if (position == NodeTreeOperation.POSITION_INSIDE)
            {
                mParentId = targetId;
                // Segment ids name a segment element directly. Node targets are dereferenced, so
                // children are added to the referent that every reference shares, never to a
                // reference element.
                if (isSegmentId(mParentId))
                {
                    mParent = getElement(mParentId);
                }
                else
                {
                    mParent = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(mParentId)));
                }
                // An index of -1 makes placeNode append at the end.
                mIndex = -1;
            }
            else
            {
                // The reported parent id is the UI id of the target's parent. The index counts
                // only element children.
                mParentId = getParentUiId(targetId);

                Element sibling = getNode(ReadOnlyNodeTreeXml.getNormalId(targetId));
                mParent = sibling.getParent();
                mIndex = mParent.elements().indexOf(sibling) + position;
            }
        }

        public void placeNode(Element node)
        {
            if (isPlacementAllowed())
            {
                if (mIndex == -1)
                {
                    mParent.add(node);
                }
                else
                {
                    // In dom4j, elements() is a live list, so inserting into it adds the node to
                    // the parent at that index.
                    mParent.elements().add(mIndex, node);
                }
            }
            else
            {
                throw new IllegalArgumentException("Destination node does not allow children.");
            }
        }

        public String getNewParentId()
        {
            return mParentId;
        }

        public boolean isPlacementAllowed()
        {
            // A missing allow-children attribute allows children. Any value other than exactly
            // "true" forbids them.
            final String allowChildren = mParent.attributeValue("allow-children");
            return allowChildren == null || allowChildren.equals("true");
        }
    }

    /**
     * Checks if the specified destination allows children or not.
     * @param uiId the UI id of the target node of the operation.
     * @param position the position of the move relative to destination element specified
     * @return {@code true} if the destination allows children; {@code false} if not.
     */
    public boolean isDestinationAllowed(String uiId, int position)
    {
        NodePlacement placement = new NodePlacement(uiId, position);
        return placement.isPlacementAllowed();
    }
    
    /**
     * Adds a new segment mapped to the specified Rule.
     * This function also takes care of setting correct values
     * for priority, rule name and enabled flag, and copies the default nodes into it.
     *
     * @param segment Rule to be added to the site map
     */
    public void addSegment(Segment segment)
    {
        // The priority is computed before this segment enters mSegments, so it does not count
        // itself.
        int priority = getNextSegmentPriority();
        Element newSegment = DocumentFactory.getInstance().createElement("segment");
        newSegment.addAttribute("id", segment.getId());
        newSegment.addAttribute("enabled", Boolean.TRUE.toString());
        newSegment.addAttribute("default", Boolean.FALSE.toString());
        newSegment.addAttribute("priority", String.valueOf(priority));
        newSegment.addAttribute("rule-name", segment.getName());
        mSegments.put(segment.getId(), new SiteSegment(segment, null, true, priority));
        mDocument.getRootElement().add(newSegment);
        // This runs after the segment element is appended, since the default nodes are copied
        // inside it.
        inheritDefaultNodes(segment.getId());
    }

    /**
     * Copy the default nodes to a new segment.
     * @param newSegmentId The id of the new segment.
     */
    protected void inheritDefaultNodes(String newSegmentId)
    {
        String segmentId = getUiId(getSegmentElement(newSegmentId));
        // Selects only the top-level nodes of segments marked default="true". Each is copied with
        // position 2, so the copies are appended in document order. copyNode decides whether each
        // one is a reference or a full copy.
        List nodes = mDocument.selectNodes("//segment[@default='" + Boolean.TRUE + "']/" + "node");
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            String nodeId = getUiId(node);
            SiteMapOperation.Copy op = new SiteMapOperation.Copy(nodeId,
                    segmentId, NodeTreeOperation.POSITION_INSIDE);
            copyNode(op);
        }
    }

    /**
     * Gets next priority of segment: one above the highest existing priority,
     * or -1 if no segment has a priority above -1.
     *
     * @return next priority of segment
     */
    protected int getNextSegmentPriority()
    {
        int maxPriority = -1;

        Iterator it = mSegments.values().iterator();
        while (it.hasNext())
        {
            SiteSegment siteSegment = (SiteSegment)it.next();
            maxPriority = Math.max(maxPriority, siteSegment.getPriority());
        }
        // Example: priorities 0 and 3 give 4. With no segments, or when the highest is -1, the
        // result stays -1, so segments added that way all get -1.
        if ( maxPriority != -1 )
        {
            // increment only when some segment has a priority above -1
        	maxPriority ++;
        }
        return maxPriority;
    }

    /**
     * Adds the default segment to the site map.
     * 
     * @return the id of the default segment
     */
    public String addDefaultSegment()
    {
        // Unlike addSegment, this computes no priority and does not touch mSegments.
        String newId = DEFAULT_SEGMENT.getSegment().getId();
        Element newSegment = DocumentFactory.getInstance().createElement("segment");
        newSegment.addAttribute("id", newId);
        newSegment.addAttribute("priority", Integer.toString(DEFAULT_SEGMENT.getPriority()));
        newSegment.addAttribute("enabled", Boolean.TRUE.toString());
        newSegment.addAttribute("default", Boolean.TRUE.toString());
        newSegment.addAttribute("rule-name", DEFAULT_SEGMENT.getSegment().getName());
        mDocument.getRootElement().add(newSegment);
        return newId;
    }

    /**
    * Update the current document with actual values of enabled and priority. Names
    *  can be changed as a result of change to matching rule
    */
    public void updateSegments()
    {
        // Writes the in-memory enabled, priority and rule-name values over each segment element.
        for ( SiteSegment siteSegment : mSegments.values())
        {
            Element segmentElement = getSegmentElement(siteSegment.getSegment().getId());
            segmentElement.addAttribute("enabled", String.valueOf(siteSegment.isEnabled()));
            segmentElement.addAttribute("priority", String.valueOf(siteSegment.getPriority()));
            segmentElement.addAttribute("rule-name", siteSegment.getSegment().getName());
        }
    }
    

    /**
     * Add a new page link to the node with the specified uiId.
     *
     * @param uiId     Unique UiId of the node
     * @param pagePath vpath of the new page
     */
    public void addPageToNode(String uiId, String pagePath)
    {
        // The link goes on the dereferenced node, so every reference shows the page. An existing
        // link element is reused: its type and value are replaced and its other children are kept.
        Element node = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(uiId)));
        Element link = subElement(node, "link");
        link.addAttribute("type", "page");
        Element value = subElement(link, "value");
        value.setText(pagePath);
    }
    
    /**
     * @see com.melvaza.livesite.model.sitemap.ReadOnlySiteMapXml#createNodeUiCopy(org.dom4j.Element, java.lang.String)
     */
    @Override
    protected Element createNodeUiCopy(Element node, String parentID)
    {
        Element copy = super.createNodeUiCopy(node, parentID);
        boolean custom = false;
        String uiId = copy.attributeValue("id");
        Element segment = getSegment(uiId);
        // Nodes in the default segment are never custom. In another segment an unlinked node is
        // custom. A linked node is custom unless the referent at its break point, or any reference
        // to that referent, lies in the default segment.
        if (!"true".equals(segment.attributeValue("default")))
        {
            if (hasLinkage(uiId))
            {
                String breakPointId = getBreakPointId(uiId);
                Element referent = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(breakPointId)));   
                if (!isInDefaultSegment(referent))
                {
                    custom = true;
                    List references = getReferences(referent.attributeValue("id"));
                    Iterator it = references.iterator();
                    while (it.hasNext())
                    {
                        Element reference = (Element) it.next();
                        if (isInDefaultSegment(reference))
                        {
                            custom = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                custom = true;
            }
        }
        copy.addAttribute("custom", String.valueOf(custom));
        return copy;
    }
    
    /**
     * Moves the source node of the operation to the position specified, relative to its target node.
     *
     * @param op   the move operation; its position can be before/after/inside -1, 1, 2 respectively
     */
    public void moveNode(SiteMapOperation.Move op)
    {
        Element node = getNode(ReadOnlyNodeTreeXml.getNormalId(op.getSourceId()));
        String parentUiId = getParentUiId(op.getSourceId());
        // The parents of every linked copy of the old parent are recorded before the node leaves
        // it.
        op.getTouchedParentNodeIds().addAll(getAllReferenceIds(parentUiId));
        NodePlacement placement = new NodePlacement(op);
        Element newNode;
        // When the new parent's UI id passes through a linkage, the node is rebuilt as a
        // standalone copy that keeps its ids. The original and all its references are then
        // removed. Otherwise the element itself is detached and reused.
        if (hasLinkage(placement.getNewParentId()))
        {
            newNode = deepCopy(node, true, false, op);
            deleteNode(node, true, op);
        }
        else
        {
            newNode = (Element) node.detach();
        }
        
        // The code below is responsible for dealing with aliases for the moved node, in the case of a move
        // between segments.
        fixMoveOpAliasConstraints(op,newNode);
                
        // Placement is computed again after the node has been detached or deleted. Detaching from
        // the same parent shifts sibling indexes, and deepCopy or deleteNode may rewrite the
        // operation's ids. Example: with the node at index 1, the target at index 3 under the same
        // parent and position 1, the first placement gives index 4. After the detach the target
        // sits at 2, so the new index is 3.
        placement = new NodePlacement(op);
        placement.placeNode(newNode);
        op.getTouchedParentNodeIds().addAll(getAllReferenceIds(placement.getNewParentId()));
    }

    /**
     * Copies the source node of the operation to the position specified, relative to its target node.
     *
     * @param op   the copy operation; its position can be before/after/inside -1, 1, 2 respectively
     */
    public void copyNode(SiteMapOperation.Copy op)
    {
        Element node = getNode(ReadOnlyNodeTreeXml.getNormalId(op.getSourceId()));
        NodePlacement placement = new NodePlacement(op);
        // This is taken before the copy because createReferenceCopy marks the source as a
        // referent. If that flips, the source's parent is reported as touched too.
        boolean wasReferent = isReferent(node);
        Element newNode = null;
        // If the target parent is reached through a linkage, or the source lies below one, the
        // copy is a full copy with new ids and no linkage to the source.
        if (hasLinkage(placement.getNewParentId()))
        {
            newNode = deepCopy(node, true, true, op);
        }
        else if (ancestorHasLinkage(op.getSourceId()))
        {
            newNode = deepCopy(node, true, true, op);
        }
        else if (isReference(node) || isReferent(node))
        {
            // A source that is itself linked gets one more reference to the same referent.
            newNode = createReferenceCopy(node);
        }
        else if (descendantHasLinkage(node))
        {
            // Linked descendants stay linked: deepCopy keeps them as references while the copied
            // nodes get new ids.
            newNode = deepCopy(node, false, true, op);
        }
        else if (Pattern.matches("(^|.*\\:)" + node.attributeValue("id") + "\\" + ':' + ".*", placement.getNewParentId()))
        {
            // Reached when the target parent's UI id contains the source id as a colon-delimited
            // part, which means the copy goes inside the source's own subtree. A reference there
            // would contain itself. Example: source id "ab" matches parent "s:ab:c:" but not
            // "s:xab:".
            newNode = deepCopy(node, false, true, op);
        }
        else
        {
            // Otherwise the copy is a reference, and the source becomes its referent.
            newNode = createReferenceCopy(node);
        }
        
        // The code below removes aliases from the copied node that would clash in the target segment
        newNode = fixCopyOpAliasConstraints(op,newNode);
        
        // Aliases are fixed before placement, so the new node's own aliases are not counted among
        // the target segment's.
        placement.placeNode(newNode);
        op.setNewNodeId(getUiId(newNode));
        if (!wasReferent && isReferent(node))
        {
            op.getTouchedParentNodeIds().add(getParentUiId(op.getSourceId()));
        }
        // A segment target is reported by itself. A node target is reported together with every
        // linked copy of it.
        if (isSegmentId(placement.getNewParentId()))
        {
            op.getTouchedParentNodeIds().add(placement.getNewParentId());
        }
        else
        {
            op.getTouchedParentNodeIds().addAll(getAllReferenceIds(placement.getNewParentId()));
        }
    }

    /**
     * The purpose of this method is to enforce SiteMap application 
     * specific aliases-related constraints upon a copyNode operation.
     * @param op the SiteMapOperation.Copy operation being 
     * executed.
     * @param newNode is the new node being created by 
     * the copy operation.
     * @return the node on which the copy has been
     * performed, which may be the same as the node
     * passed in, if no new copy has been created.
     */
    private Element fixCopyOpAliasConstraints(
            SiteMapOperation op, Element newNode)
    {
        // Get the node being copied.
        Element srcNode = getNode(ReadOnlyNodeTreeXml.getNormalId(op.getSourceId()));
        
        // This variable is to hold the return value, initially
        // defaulted to the copied node.
        Element finalNode = newNode;
        
        // Get the segments for source and target nodes in the sitemap.xml, so we can determine if this is in-segment or out of segment copy.
        Element srcSegmentNode = getSegment(op.getSourceId());
        // Both segment elements come from one document, so == tells whether this is an in-segment
        // copy.
        Element targetSegmentNode = getSegment(op.getTargetId());
        
        // Get a list of the aliased terms for the source node
        Set nodeAliases = getNodeAliases(srcNode);
        
        // Check if it is an in-segment copy or not
        boolean isSameSegment = ( srcSegmentNode == targetSegmentNode);
        
        // Deal with aliases if it is the same segment
        if (isSameSegment)
        {
            // If the source node has aliases
            if (nodeAliases.size() > 0)
            {
                // If the newNode is a reference to a copy, deep copy and delete the nodes aliases.
                if (newNode.attributeValue("refid") != null)
                {
                    // A reference holds no aliases of its own; they live in the referent and are
                    // shared with the source. So a full copy with new ids replaces the reference.
                    finalNode = deepCopy(srcNode, true,true, op);
                    // The referent mark is removed from the source element, since the reference to
                    // it is discarded.
                    srcNode.addAttribute("referent", null);
                }
                
                // Remove the aliases from the copied node (which can either be the initial copied node or the second copy created above).
                Iterator iter = nodeAliases.iterator();
                while (iter.hasNext())
                {
                    ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter.next();
                    // For each term, only the first alias element with exactly that text in the
                    // copy's subtree is detached. Within one segment every alias of the source
                    // would clash, so all of them are removed.
                    Element alias = (Element) finalNode.selectSingleNode(".//alias[.=" + toXPathLiteral(reservedAliasTerm.getAlias()) + "]");
                    if (alias != null)
                    {
                        alias.detach();
                        op.setDuplicateAliasesRemoved(true);
                    }
                }
                
            }
        }
        else // Deal with Aliases if it is not the same segment
        {
            // If the source node has aliases
            if(nodeAliases.size() > 0)
            {
                // Get the aliases from the target segment
                Set segmentNodeAliases = getSegmentAliases(targetSegmentNode.attributeValue("id"));
                
                // If the target segment has aliases
                if (segmentNodeAliases.size() > 0)
                {
                    // Create a map of target segment aliases
                    Map segmentNodeAliasMap = new HashMap();
                    Iterator iter = segmentNodeAliases.iterator();
                    while (iter.hasNext())
                    {
                        ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter.next();
                        segmentNodeAliasMap.put(reservedAliasTerm.getAlias(), reservedAliasTerm);
                    }
                    List aliasesToRemove = new ArrayList();
                    // Add the aliases of the node being copied to a list for removal from the copied node
                    Iterator iter1 = nodeAliases.iterator();
                    while (iter1.hasNext())
                    {
                        ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter1.next();
                        // In a copy between segments, only aliases already present in the target
                        // segment are removed; the rest stay.
                        if (segmentNodeAliasMap.get(reservedAliasTerm.getAlias()) != null )
                        {
                            aliasesToRemove.add(reservedAliasTerm);
                        }
                    }
                    // If there are aliases to remove
                    if(aliasesToRemove.size()>0)
                    {
                        // If the newNode is a reference to a copy, deep copy and delete the nodes aliases.
                        if (newNode.attributeValue("refid") != null)
                        {
                            finalNode = deepCopy(srcNode, true,true, op);
                            srcNode.addAttribute("referent", null);
                        }
                        // Remove the aliases from the copied node (which can either be the initial copied node or the second copy created above).
                        Iterator iter2 = aliasesToRemove.iterator();
                        while (iter2.hasNext())
                        {
                            ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter2.next();
                            Element alias = (Element) finalNode.selectSingleNode(".//alias[.=" + toXPathLiteral(reservedAliasTerm.getAlias()) + "]");
                            if (alias !=null)
                            {
                                alias.detach();
                                op.setDuplicateAliasesRemoved(true);
                                
                            }
                        }
                        
                    }
                }
                
            }

        }      
        
        // This is either the node passed in or the full copy that replaced it, so callers must use
        // the return value.
        return finalNode;
    }

    /**
     * The purpose of this method is to enforce SiteMap application 
     * specific aliases-related constraints upon a moveNode operation.
     * @param op the SiteMapOperation.Move operation being 
     * executed.
     * @param newNode is the node being moved.
     * @return the moved node.
     */
    private Element fixMoveOpAliasConstraints(
            SiteMapOperation op, Element newNode)
    {
        // This variable is to hold the return value, initially
        // defaulted to the moved node.
        Element finalNode = newNode;
        
        // Get the segment ui id of the source node.
        final String srcSegmentNodeUiId = getSegmentUiId(op.getSourceId());
        // Get the segment ui id of the target node, so we can determine if this is in-segment or out of segment move.
        final String targetSegmentNodeUiId = getSegmentUiId(op.getTargetId());      
        
        // See if src and dest segments differ
        boolean isSameSegment = srcSegmentNodeUiId.equals(targetSegmentNodeUiId);
        
        // If the segments differ get the aliases of the node being moved, then get the aliases from the destination and determine whether a duplicate exists.
        if (!isSameSegment)
        {
            // Get a list of the aliased terms for the node being moved
            Set nodeAliases = getNodeAliases(newNode);
            // If the node being moved has aliases
            if (nodeAliases.size() > 0)
            {
                // Get the aliases from the target segment
                Set segmentNodeAliases = getSegmentAliases(getNormalId(targetSegmentNodeUiId));
                // If the target segment has aliases
                if (segmentNodeAliases.size() > 0)
                {
                    // Create a map of target segment aliases
                    Map segmentNodeAliasMap = new HashMap();
                    // Only aliases that already exist in the target segment are removed from the
                    // moved node. A move within one segment keeps all of them, since the node only
                    // changes position.
                    Iterator iter = segmentNodeAliases.iterator();
                    while (iter.hasNext())
                    {
                        ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter.next();
                        segmentNodeAliasMap.put(reservedAliasTerm.getAlias(), reservedAliasTerm);
                    }
                    List aliasesToRemove = new ArrayList();
                    // Add the aliases of the node being moved to a list for removal from the moved node
                    Iterator iter1 = nodeAliases.iterator();
                    while (iter1.hasNext())
                    {
                        ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter1.next();
                        if (segmentNodeAliasMap.get(reservedAliasTerm.getAlias()) != null )
                        {
                            aliasesToRemove.add(reservedAliasTerm);
                        }
                    }
                    // If there are aliases to remove
                    if (aliasesToRemove.size()>0)
                    {
                        // Remove the aliases from the moved node.
                        Iterator iter2 = aliasesToRemove.iterator();
                        while (iter2.hasNext())
                        {
                            ReservedAliasTerm reservedAliasTerm = (ReservedAliasTerm) iter2.next();
                            Element alias = (Element) finalNode.selectSingleNode(".//alias[.=" + toXPathLiteral(reservedAliasTerm.getAlias()) + "]");

                            if (alias!=null)
                            {
                                alias.detach();
                                op.setDuplicateAliasesRemoved(true);
                                
                            }
                        }
                    }
                }
            }
        }
        // Always the node passed in; aliases are detached in place.
        return finalNode;
    }
   
    /**
     * Copies the whole node branch, optionally assigning new ids.
     * deepBreakLinkage - if true, breaks any link between copy and source while making copy.
     * If false, leaves the link intact for copying referents.
     */
    protected Element deepCopy(Element node, boolean deepBreakLinkage, boolean assignNewIds, SiteMapOperation op)
    {
        // A reference is replaced by its referent first, so copying a reference copies the
        // referent's content.
        node = dereference(node);
        Element newNode = node.createCopy();
        // assign a new id to the copy if requested
        if(assignNewIds)
        {
            // When assignNewIds is false the copy keeps the source's id. Two elements then share
            // that id until the source is removed, as moveNode does.
            setNewId(newNode, newId(), op);
        }
        // The copy has no references of its own, so it is never a referent.
        newNode.addAttribute("referent", null);
        deepCopyChildren(newNode, deepBreakLinkage, assignNewIds, op);
        return newNode;
    }

    /**
     * Assigns newId to specified node
     *
     * @param node    the node element
     * @param newId   New ID to be assigned to the node
     */
    protected void setNewId(Element node, String newId, SiteMapOperation op)
    {
        String oldId = node.attributeValue("id");
        node.addAttribute("id", newId);
        // Operation ids that pass through a broken break point are rewritten to the new id, so the
        // operation still finds its nodes.
        updatePhantomIds(op, oldId, newId);
    }

    /**
     * Copy the children.
     * @param newNode The new node for which the children should be copied.
     * @param deepBreakLinkage Whether linkage of the children should be broken.
     * @param op The operation that drives this copy.
     */
    protected void deepCopyChildren(Element newNode, boolean deepBreakLinkage, boolean assignNewIds, SiteMapOperation op)
    {
        // The child list is snapshotted because children are replaced during the loop. Each
        // replacement goes in at the removed child's index, so the order of children is kept.
        List childNodes = new ArrayList(newNode.elements("node"));
        for (int i=0;i<childNodes.size();i++)
        {
            Element childNode = (Element)childNodes.get(i);
            if (isReferent(childNode))
            {
                // Inside a linkage-breaking copy, a referent child becomes a plain node. Its
                // references elsewhere keep pointing at the original.
                if (deepBreakLinkage)
                {
                    //has to deal with reference copies, assign new ids if requested
                    childNode.addAttribute("referent", null);
                    if(assignNewIds)
                    {
                        setNewId(childNode, newId(), op);
                    }
                    deepCopyChildren(childNode, deepBreakLinkage, assignNewIds, op);
                }
                else
                {
                    // The child is a referent, but it is outside of our range.
                    // Let's replace with a reference copy.
                    Element referent = getNode(childNode.attributeValue("id"));
                    // The copied child still carries the original's id, which finds the referent.
                    // The copy gets a reference to it instead of a second referent.
                    Element newChildNode = createReferenceCopy(referent);
                    int index = newNode.elements().indexOf(childNode);
                    childNode.detach();
                    newNode.elements().add(index, newChildNode);
                }
            }
            else if (isReference(childNode))
            {
                if (deepBreakLinkage)
                {
                    // The child is a reference, but it is within our range.
                    // Let's create a deepCopy of it.
                    Element newChildNode = deepCopy(childNode, deepBreakLinkage, true, op);
                    int index = newNode.elements().indexOf(childNode);
                    childNode.detach();
                    newNode.elements().add(index, newChildNode);
                }
                else if(assignNewIds)
                {
                    //The child is a reference that keeps its linkage, just assign it new Id
                    setNewId(childNode, newId(), op);
                }
                // Leave alone if !deepBreakLinkage and !assignNewIds
            }
            else
            {
                if(assignNewIds)
                {
                    //assign it new Id
                    setNewId(childNode, newId(), op);
                }
                deepCopyChildren(childNode, deepBreakLinkage, assignNewIds, op);
            }
        }
    }

    /**
     * Creates a new node with a unique node ID and places it as specified by the operation.
     *
     * @param op  the create operation holding the target, position and node details
     */
    public void createNewNode(SiteMapOperation.Create op)
    {
        String newId = newId();
        Element newNode = DocumentFactory.getInstance().createElement("node");
        newNode.addAttribute("id", newId);
        NodePlacement placement = new NodePlacement(op);
        placement.placeNode(newNode);

        updateNodeDetails(newNode, (SiteMapNode)op.getDetails());
        // The new UI id is the parent's UI id followed by the new id and ':'. Parent "s:a:" and id
        // "k3" give "s:a:k3:".
        op.setNewNodeId(placement.getNewParentId() + newId + ':');
        op.getTouchedParentNodeIds().addAll(getAllReferenceIds(placement.getNewParentId()));
    }

    /**
     * Gets detail about a node as an XML document as expected by SiteMap UI.
     *
     * @param uiId Unique UiId of the node
     * @return the details document
     */
    public Document getDetailsDocument(String uiId, String siteVPath)
    {
        Document doc = super.getDetailsDocument(uiId);
        
        // check if we need to adjust the vpath in the linked page to the correct format.
        Element pageLink = (Element)doc.selectSingleNode("//link[@type='page']");
        if (pageLink != null)
        {
            String pageName = subElement(pageLink, "value").getText();
            // Page links store only the page name, and the UI gets a full vpath: site vpath "/a/b"
            // and name "home" give "/a/b/home.page".
            String vpath = siteVPath + "/" + pageName + ".page";
            subElement(pageLink, "vpath").setText(vpath);    
        }
        
        // add the workarea path for the UI.
        String workarea = VPathHelper.getInstance().getAreaVPath(siteVPath);
        subElement(doc.getRootElement(), "workarea").setText(workarea);    

        
        return doc;
    }
    
    /**
     * Update the details for the node specified by the SiteMapOperation details.
     *
     * @param op     operation that dictates the update
     */
    public void updateNodeDetails(SiteMapOperation.Update op)
    {
        // Details are written to the dereferenced node, so every reference shows them. The parents
        // of all linked copies, the target included, are reported.
        updateNodeDetails(dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(op.getTargetId()))), (SiteMapNode)op.getDetails());

        List referenceIds = getAllReferenceIds(op.getTargetId());
        Iterator it = referenceIds.iterator();
        while (it.hasNext())
        {
            String uiId = (String)it.next();
            op.getTouchedParentNodeIds().add(getParentUiId(uiId));
        }
    }

    /**
     * Returns any node as a SiteMapNode object given a nodeId.
     * 
     *
     * @param nodeId Unique UiId of the node
     * @return a SiteMapNode object
     */
    public SiteMapNode getNodeDetails(String nodeId)
    {
        Element node = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(nodeId)));
        return getNodeDetails(node);
    }

    /**
     * Returns a SiteMapNode object given a node element.
     *
     * @param node Element of the node
     * @return a SiteMapNode object
     */
    protected SiteMapNode getNodeDetails(Element node)
    {
        SiteMapNode details = new SiteMapNode();
        details.setID(node.attributeValue("id"));
        // Missing children are read through detached empty elements (create is false). Absent
        // labels, links or query strings therefore read as empty text or null attributes instead
        // of failing.
        details.setName(subElement(node, "label", false).getText());
        details.setResourceKey(subElement(node, "label", false).attributeValue("key"));
        details.setDescription(subElement(node, "description", false).getText());
        // Boolean.valueOf reads a missing attribute as false, whereas isPlacementAllowed treats a
        // missing allow-children as allowing children.
        details.setAllowChildren(Boolean.valueOf(node.attributeValue("allow-children")));
        details.setVisibleInBreadCrumbs(Boolean.valueOf(node.attributeValue("visible-in-breadcrumbs")));
        details.setVisibleInSiteMap(Boolean.valueOf(node.attributeValue("visible-in-sitemap")));

        Element link = subElement(node, "link", false);
        details.setLinkType(link.attributeValue("type"));
        details.setLinkTarget(link.attributeValue("target"));
        details.setUrl(subElement(link, "value", false).getText());
        
        Element popup = subElement(link, "popup", false);
        details.setLinkPopupId(popup.attributeValue("id"));

        Element qs = subElement(link, "query-string", false);
        details.setPreserveQueryStringData(Boolean.valueOf(qs.attributeValue("preserve-qs-data")));

        List qsList = new ArrayList();
        for (Iterator it = qs.elementIterator(); it.hasNext();)
        {
            Element param = (Element)it.next();
            String queryString = subElement(param, "name", false).getText();
            Element value = param.element("value");
            if (value != null)
            {
                // A parameter named "q" with value "x" yields "q=x". One without a value element
                // yields just "q".
                queryString += "=" + value.getText();
            }
            qsList.add(queryString);
        }
        String[] qsArray = (String[])qsList.toArray(new String[0]);
        details.setQueryStrings(qsArray);

        // Begin alias code
        Element aliases = subElement(node, "aliases", false);
        List aliasesList = new ArrayList();
        for(Iterator it = aliases.elementIterator(); it.hasNext();)
        {
            Element alias = (Element) it.next();
            String aliasValue = alias.getText();
            aliasesList.add(aliasValue);
        }
        String[] aliasesArray = (String[]) aliasesList.toArray(new String[0]);
        details.setAliases(aliasesArray);
        
        
        return details;
    }

    /**
     * Updates the details of the node.
     *
     * @param node     the node element
     * @param nodeDetails     SiteMapNode object specifying node details
     */
    protected void updateNodeDetails(Element node, SiteMapNode nodeDetails)
    {
        subElement(node, "label").setText(nodeDetails.getName());
        subElement(node, "label").addAttribute("key", nodeDetails.getResourceKey());
        subElement(node, "description").setText(nodeDetails.getDescription());
        node.addAttribute("allow-children", String.valueOf(nodeDetails.getAllowChildren()));
        node.addAttribute("visible-in-breadcrumbs", String.valueOf(nodeDetails.getVisibleInBreadCrumbs()));
        node.addAttribute("visible-in-sitemap", String.valueOf(nodeDetails.getVisibleInSiteMap()));
        Element link = subElement(node, "link");
        link.addAttribute("type", nodeDetails.getLinkType());
        link.addAttribute("target", nodeDetails.getLinkTarget());
        subElement(link, "value").setText(nodeDetails.getUrl());
        
        // A popup target copies the window name and features from PageLinkPopupConfig into the
        // node. Any other target removes an existing popup element.
        if ("popup".equals(nodeDetails.getLinkTarget()))
        {
          String popupId = nodeDetails.getLinkPopupId();
          PageLinkPopup pageLinkPopup = PageLinkPopupConfig.getInstance().getPageLinkPopup(popupId);
          Element popup = subElement(link, "popup");
          popup.addAttribute("id", popupId);
          Element targetWindowName = subElement(popup, "targetWindowName");
          targetWindowName.setText(pageLinkPopup.getTargetWindowName());
          Element windowFeatures = subElement(popup, "windowFeatures");
          windowFeatures.setText(pageLinkPopup.getWindowFeatures());
        }
        else
        {
          Element popup = link.element("popup");
          if (null != popup)
          {
            link.remove(popup);
          }
        }
        

        Element qs = subElement(link, "query-string");
        // clearContent drops all parameters but keeps attributes, and the whole list is rebuilt
        // from the details.
        qs.clearContent();
        qs.addAttribute("preserve-qs-data", String.valueOf(nodeDetails.getPreserveQueryStringData()));
        String[] qsValues = nodeDetails.getQueryStrings();
        for (int i = 0; i < qsValues.length; i++)
        {
            String queryString = qsValues[i];
            String[] nameValue = queryString.split("=");
            Element param = qs.addElement("parameter");
            subElement(param, "name").setText(nameValue[0]);
            // Only an exact name=value pair stores a value. "a=b" gives name a and value b; "a="
            // gives only the name a, since split drops the trailing empty part.
            if (nameValue.length == 2)
            {
                subElement(param, "value").setText(nameValue[1]);
            }
        }

        // Alias code
        Element aliases = subElement(node, "aliases");
        // Aliases are always rebuilt, so clearLinksToPage, which sets the type to none, also drops
        // them.
        aliases.clearContent();

        // only keep aliases for page links
        if(nodeDetails.getLinkType().equals("page"))
        {
        	String[] aliasesFromNodeDetails = nodeDetails.getAliases();
            for (int i = 0; i < aliasesFromNodeDetails.length; i++)
            {
                String aliasValue = aliasesFromNodeDetails[i];
                Element alias = aliases.addElement("alias");
                alias.setText(aliasValue);
            }
        }
        
    }

    /**
     * A missing child is created and attached.
     */
    protected Element subElement(Element node, String subelement)
    {
        return subElement(node, subelement, true);
    }

    /**
     * With create false, a missing child comes back as a new detached element, so reads see empty
     * values and writes to it are lost.
     */
    protected Element subElement(Element node, String subelement, boolean create)
    {
        Element element = node.element(subelement);
        if (element == null)
        {
            element = DocumentFactory.getInstance().createElement(subelement);
            if (create)
            {
                node.add(element);
            }
        }
        return element;
    }

    /**
     * Deletes site map segment
     * @param ruleName name of segment, rule attached to the segment. also used to locate segment based on segment attribute 'rule-name'
     * @return true if successful, false if not found
     */
    public boolean deleteSegment(String ruleName)
    {
        Element segment = getSegmentElementByName(ruleName);
        if (segment != null)
        {
            // The list is copied because deleteNode detaches the children being iterated.
            List children = new ArrayList(segment.elements("node"));
            Iterator it = children.iterator();
            while (it.hasNext())
            {
                Element node = (Element)it.next();
                // With deleteAll false, linked nodes hand their linkage to copies in other
                // segments instead of removing them. The touched ids of this operation are not
                // read.
                deleteNode(node, false, new SiteMapOperation());
            }
            segment.detach();
            SiteSegment ss = getSiteSegmentByName(ruleName);
            // mSegments is keyed by segment id.
            mSegments.remove(ss.getSegment().getId());
            return true;
        }
        return false;
    }

    /**
     * Gets list of all segment ids in doc other than default
     * @return list of segment ids
     */
    public List getSegmentIds()
    {
        // TODO: Refactor to not use DOM
        List ids = new ArrayList();
        for (Iterator it = mDocument.getRootElement().elementIterator("segment"); it.hasNext();)
        {
            Element segment = (Element)it.next();
            // Segments without a default attribute count as non-default.
            if (!Boolean.TRUE.toString().equals(segment.attributeValue("default")))
            {
                ids.add(segment.attributeValue("id"));
            }
        }
        return ids;
    }
 
    /**
     * Retrieves all the navigation node information on a sitemap, for all the enabled segments.
     * The information is returned as SiteMapNode objects.
     *
     * @return a list of all the SiteMapNode objects
     */

    public List getAllSegmentNodes()
    {
        List nodes = new ArrayList();
        for (Iterator it = mDocument.getRootElement().elementIterator("segment"); it.hasNext();)
        {
            Element segment = (Element)it.next();
            if (Boolean.TRUE.toString().equals(segment.attributeValue("enabled")))
            {
                for (Iterator itr = segment.elementIterator("node"); itr.hasNext();)
                {
                    Element node = (Element)itr.next();
                    // Each top-level node is listed with its descendants, children before parents.
                    // Reference elements are reported as stored, not dereferenced.
                    getNodeDetails(node, nodes);
                }
            }
        }
        return nodes;
    }
    
    /**
     * Retrieves all the navigation node information on a sitemap, for the specified enabled segment.
     * The information is returned as SiteMapNode objects.
     *
     * @param segmentRuleName the Segment Rule name
     * @return a list of all the SiteMapNode objects
     */
    public List getSegmentNodes(String segmentRuleName)
    {
        List nodes = new ArrayList();
        boolean foundSegment = false;
        for (Iterator it = mDocument.getRootElement().elementIterator("segment"); it.hasNext();)
        {
            Element segment = (Element)it.next();
            if (Boolean.TRUE.toString().equals(segment.attributeValue("enabled")))
            {
                // Rule names are compared ignoring case. Only the first enabled match is read, and
                // the loop stops there. A name that matches only disabled segments yields an empty
                // list.
                if (segment.attributeValue("rule-name").equalsIgnoreCase(segmentRuleName))
                {
                    foundSegment = true;
                    for (Iterator itr = segment.elementIterator("node"); itr.hasNext();)
                    {
                        Element node = (Element)itr.next();
                        getNodeDetails(node, nodes);
                    }
                }
            }
            if (foundSegment)
            {
                break;
            }
        }
        return nodes;
    }

    /**
     * Helper method for above to traverse the nodes. It will use the depth first algorithm.
     * 
     *
     *@param node Element of the node
     *@param nodes list to hold the SiteMapNode objects.
     */
    private void getNodeDetails(Element node, List nodes)
    {
        if (node != null)
        {
            Iterator itr = node.elementIterator("node");
            while (itr.hasNext())
            {
                Element tmpNode = (Element)itr.next();
                getNodeDetails(tmpNode, nodes);
            }
            // Post-order: node A with children B and C yields B, C, A.
            nodes.add(getNodeDetails(node));
        }
    }
    
    /**
     * Returns the descendants of the given node, followed by the node itself, as SiteMapNode objects
     * 
     *
     * @param nodeId Unique UiId of the node
     * @return a list of SiteMapNode objects
     */
    public List getChildrenNodes(String nodeId)
    {
        List nodes = new ArrayList();
        // Only this top node is dereferenced; its descendants are read as stored.
        Element node = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(nodeId)));
        if (node != null)
        {
            Iterator itr = node.elementIterator("node");
            while (itr.hasNext())
            {
                Element tmpNode = (Element)itr.next();
                getNodeDetails(tmpNode, nodes);
            }
            nodes.add(getNodeDetails(node));
        }
        return nodes;
    }

    /**
     * Sets the priority of segments
     *
     * @param segments list of segment and its priority
     * @return true if segment priority changes
     */
    public boolean prioritizeSegments(Collection segments)
    {
        List segmentElements = mDocument.selectNodes("//segment[not(@default='true')]");
        Iterator it = segmentElements.iterator();
        while (it.hasNext())
        {
            Element element = (Element)it.next();
            // Each non-default segment saves its priority in a temporary old-priority attribute
            // and is reset to -1. Segments missing from the collection therefore end at -1.
            element.addAttribute("old-priority", element.attributeValue("priority"));
            element.addAttribute("priority", "-1");
        }
        it = segments.iterator();
        while (it.hasNext())
        {
            SiteSegment siteSegment = (SiteSegment)it.next();
            String segmentId = siteSegment.getSegment().getId();
            Element segmentElement = getSegmentElement(segmentId);
            segmentElement.addAttribute("priority", String.valueOf(siteSegment.getPriority()));
        }
        // True when any segment's new priority differs from its saved one; swapping priorities 0
        // and 1 gives true. The default segment has no old-priority and is never compared.
        boolean changed = null != mDocument.selectSingleNode("//segment[@priority != @old-priority]");
        segmentElements = mDocument.selectNodes("//segment[@old-priority]");
        it = segmentElements.iterator();
        while (it.hasNext())
        {
            Element element = (Element)it.next();
            // Removing the temporary attribute leaves only the priorities changed.
            element.addAttribute("old-priority", null);
        }
        return changed;
    }

    /**
     * Deletes the specified node from the navigation hierarchy including descendant nodes.
     *
     * @param op the delete operation naming the target node
     */
    public void deleteNode(SiteMapOperation.Delete op)
    {
        Element node = getNode(ReadOnlyNodeTreeXml.getNormalId(op.getTargetId()));
        deleteNode(node, true, op);
        // The deleted node itself is not reported as a touched parent.
        op.getTouchedParentNodeIds().remove(op.getTargetId());
    }

    /**
     * Deletes the specified node from the navigation hierarchy.
     *
     * @param node the node element
     * @param deleteAll whether a linked node is deleted together with all its references
     */
    protected void deleteNode(Element node, boolean deleteAll, SiteMapOperation op)
    {
        if (isReference(node) || isReferent(node))
        {
            if (deleteAll)
            {
                // The referent and every reference to it are removed, wherever they are.
                node = dereference(node);
                List allRefs = getReferences(node.attributeValue("id"));
                allRefs.add(node);
                Iterator it = allRefs.iterator();
                while (it.hasNext())
                {
                    Element ref = (Element)it.next();
                    // The parent is taken before the detach, while the element still has its
                    // ancestors.
                    op.getTouchedParentNodeIds().add(getParentUiId(getUiId(ref)));
                    ref.detach();
                }
            }
            else
            {
                // Only this element goes. Its linkage is handed on first, so the remaining copies
                // stay consistent.
                cleanupLinkage(node, op);
                String parentId = getParentUiId(getUiId(node));
                op.getTouchedParentNodeIds().addAll(getAllReferenceIds(parentId));
                node.detach();
            }
        }
        else
        {
            // Linked descendants are cleaned up first, so referents inside the subtree pass their
            // content to references outside it before it goes.
            List linkedDescendants = getDescendantsWithLinkage(node);
            Iterator it = linkedDescendants.iterator();
            while (it.hasNext())
            {
                Element childNode = (Element)it.next();
                cleanupLinkage(childNode, op);
            }
            String parentId = getParentUiId(getUiId(node));
            op.getTouchedParentNodeIds().addAll(getAllReferenceIds(parentId));
            node.detach();
        }
    }

    /**
     * Clean up reference linkage.
     *
     * @param node the node element
     */
    protected void cleanupLinkage(Element node, SiteMapOperation op)
    {
        if (isReference(node))
        {
            Element referent = dereference(node);
            // The threshold is 2 because the reference about to be removed is still counted. A
            // referent with only this reference loses its referent mark.
            cleanupReferent(referent, 2, op);
        }
        else
        {
            // A referent hands its content to one of its references.
            breakLinkage(node, op);
        }
    }

    /**
     * Clean up the referent.
     *
     * @param referent the referent node element
     * @param minReferences Determines minimum number of references we keep the referent for.
     */
    protected void cleanupReferent(Element referent, int minReferences, SiteMapOperation op)
    {
        List references = getReferences(referent.attributeValue("id"));
        // Example: with minReferences 1, a referent left with no references is unmarked. With 2,
        // one with a single reference is unmarked too.
        if (references.size() < minReferences)
        {
            referent.addAttribute("referent", null);
            op.getTouchedParentNodeIds().add(getParentUiId(getUiId(referent)));
        }
    }

    /**
     * Checks whether the UI id passes through a phantom or reference linkage.
     *
     * @param nodeId   Unique UI node ID
     */
    public boolean hasLinkage(String nodeId)
    {
        // TODO: Refactor to not use String
        return nodeId.indexOf('P') != -1 || nodeId.indexOf('R') != -1;
    }

    /**
     * Checks whether the UI id denotes a node below a phantom break point.
     *
     * @param uiId Unique UI node ID
     */
    public boolean isPhantom(String uiId)
    {
        // TODO: Refactor to not use String
        int index = uiId.indexOf('P');
        // A 'P' in the second-to-last position marks the break point itself, which is not a
        // phantom. "xP:" gives false and "xP:y:" gives true.
        return index != -1 && index != uiId.length() - 2;
    }

    /**
     * Builds the document listing the node and its linked copies for the break linkage UI.
     *
     * @param uiId Unique UI node ID
     */
    public Document getBreakLinkageNodesForUi(String uiId)
    {
        List phantomIds = getBreakLinkageIds(uiId);
        return getBreakLinkageDoc(uiId, phantomIds);
    }

    protected Document getBreakLinkageDoc(String uiId, List phantomIds)
    {
        Document nodesDoc = DocumentFactory.getInstance().createDocument();
        nodesDoc.addElement("nodes");
        nodesDoc.getRootElement().addAttribute("prompt", Boolean.TRUE.toString());
        Element node = getNode(ReadOnlyNodeTreeXml.getNormalId(uiId));
        
        // Add value of hasAliases for break linkage screen functionality
        boolean hasAliases = hasAliases(uiId);
        // Lets the break linkage UI tell whether the node or its referent carries aliases.
        nodesDoc.getRootElement().addAttribute("aliases", Boolean.toString(hasAliases));
        
        Element newNode = createLabelIdCopy(node, uiId);
        nodesDoc.getRootElement().add(newNode);
        Element segment = getSegment(uiId);
        subElement(newNode, "segment").setText(getSegmentInfo(segment).getSegment().getName());
        Iterator it = phantomIds.iterator();
        while (it.hasNext())
        {
            String phantomId = (String)it.next();
            Element newPhantom = createLabelIdCopy(node, phantomId);
            segment = getSegment(phantomId);
            subElement(newPhantom, "segment").setText(getSegmentInfo(segment).getSegment().getName());
            newNode.add(newPhantom);
        }
        return nodesDoc;
    }

    /**
     * Source and target linkage are broken against all their linked copies before the move. The
     * break rewrites the operation's ids, so moveNode sees the standalone nodes.
     */
    public void moveNodeBreakingLinkage(SiteMapOperation.Move op)
    {
        if (hasLinkage(op.getSourceId()))
        {
            List sourceBreakIds = getBreakLinkageIds(op.getSourceId());
            List sourceIdList = new ArrayList();
            sourceIdList.add(op.getSourceId());
            breakLinkageBetweenGroups(sourceIdList, sourceBreakIds, op);
        }
        if (hasLinkage(op.getTargetId()))
        {
            List targetBreakIds = getBreakLinkageIds(op.getTargetId());
            List targetIdList = new ArrayList();
            targetIdList.add(op.getTargetId());
            breakLinkageBetweenGroups(targetIdList, targetBreakIds, op);
        }
        moveNode(op);
    }

    public Document getMoveBreakLinkageDoc(String targetId, List breakLinkageSegmentIds)
    {
        return getBreakLinkageDoc(targetId, breakLinkageSegmentIds);
    }

    /**
     * Returns the linked copy ids of the new parent only under these conditions: source and new
     * parent are both linked and in one segment, the source's linked copies lie in distinct
     * segments, and each copy of the new parent matches a distinct source segment. Otherwise the
     * result is null.
     */
    public List getMoveBreakLinkageIds(String sourceId, String targetId, int position)
    {
        NodePlacement placement = new NodePlacement(targetId, position);
        if (hasLinkage(sourceId) && hasLinkage(placement.getNewParentId()))
        {
            Element segmentSource = getSegment(sourceId);
            Element segmentDest = getSegment(placement.getNewParentId());
            if (segmentSource.equals(segmentDest))
            {
                List sourceBreakIds = getBreakLinkageIds(sourceId);
                boolean segmentMismatch = false;
                Set sourceSegments = new HashSet();
                Iterator it = sourceBreakIds.iterator();
                while (it.hasNext())
                {
                    String sourceBreakId = (String)it.next();
                    segmentSource = getSegment(sourceBreakId);
                    if (sourceSegments.contains(segmentSource))
                    {
                        segmentMismatch = true;
                        break;
                    }
                    sourceSegments.add(segmentSource);
                }
                if (!segmentMismatch)
                {
                    segmentMismatch = false;
                    List destBreakIds = getBreakLinkageIds(placement.getNewParentId());
                    it = destBreakIds.iterator();
                    while (it.hasNext())
                    {
                        String destBreakId = (String)it.next();
                        segmentDest = getSegment(destBreakId);
                        if (!sourceSegments.contains(segmentDest))
                        {
                            segmentMismatch = true;
                            break;
                        }
                        // Each source segment can be matched only once.
                        sourceSegments.remove(segmentDest);
                    }
                    if (!segmentMismatch)
                    {
                        return destBreakIds;
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    protected List getAllReferenceIds(String uiId)
    {
        List allReferenceIds;
        if (hasLinkage(uiId))
        {
            allReferenceIds = getBreakLinkageIds(uiId);
        }
        else
        {
            allReferenceIds = new ArrayList(1);
        }
        // The UI id itself always comes last, so an unlinked id gives a one-element list.
        allReferenceIds.add(uiId);
        return allReferenceIds;
    }

    /**
     * For each linked copy of the break point, this is the copy's UI id followed by the part of
     * uiId after the break point; uiId itself is left out. Example: "s:aR:c:" has break point
     * "s:aR:" and fragment "c:", so a copy at "t:b:" yields "t:b:c:".
     */
    public List getBreakLinkageIds(String uiId)
    {
        List phantomIds = new ArrayList();
        String breakPointId = getBreakPointId(uiId);
        String phantomIdFragment = uiId.substring(breakPointId.length());
        Element refNode = dereference(getNode(ReadOnlyNodeTreeXml.getNormalId(breakPointId)));
        List references = getReferences(refNode.attributeValue("id"));
        references.add(refNode);
        Iterator it = references.iterator();
        while (it.hasNext())
        {
            refNode = (Element)it.next();
            String ancestorId = getUiId(refNode);
            String phantomId = ancestorId + phantomIdFragment;
            if (!phantomId.equals(uiId))
            {
                phantomIds.add(phantomId);
            }
        }
        return phantomIds;
    }
    
    protected String getBreakPointId(String uiId)
    {
        // TODO: refactor to not use String
        int index = uiId.indexOf('P');
        if (index == -1)
        {
            index = uiId.indexOf('R');
        }
        // This is the prefix through the first 'P' and one more character; 'R' is used only when
        // there is no 'P'. "s:aR:b:" gives "s:aR:". Without either marker the index is -1 and only
        // the first character is returned.
        return uiId.substring(0, index + 2);
    }

    public void breakLinkageForMove(List group1ids, List group2ids, SiteMapOperation.Move op)
    {
        // With a single id in the first group, linkage is broken at the source's and the target's
        // break points.
        if (group1ids.size() == 1)
        {
            // A single id in the first group: break linkage at the source and target break points.
            if (hasLinkage(op.getSourceId()))
            {
                String breakPointId = getBreakPointId(op.getSourceId());
                Element breakNode = getNode(ReadOnlyNodeTreeXml.getNormalId(breakPointId));
                breakLinkage(breakNode, op);
            }
            if (hasLinkage(op.getTargetId()))
            {
                String breakPointId = getBreakPointId(op.getTargetId());
                Element breakNode = getNode(ReadOnlyNodeTreeXml.getNormalId(breakPointId));
                breakLinkage(breakNode, op);
            }
        }
        else
        {
            // Several ids: map each group onto the source break ids by segment.
            List sourceBreakIds = getBreakLinkageIds(op.getSourceId());
            // Appending the source keeps sourceBreakIds index-aligned with sourceSegments.
            sourceBreakIds.add(op.getSourceId());
            List sourceSegments = new ArrayList();
            Iterator it = sourceBreakIds.iterator();
            while (it.hasNext())
            {
                String sourceBreakId = (String)it.next();
                Element sourceSegment = getSegment(sourceBreakId);
                sourceSegments.add(sourceSegment);
            }
            boolean commonBreakpoint = false;
            List sourceGroup1ids = new ArrayList();
            it = group1ids.iterator();
            while (it.hasNext())
            {
                String targetId = (String)it.next();
                Element targetSegment = getSegment(targetId);
                // Each id maps to the source's linked copy in the same segment. An id whose
                // segment has no such copy throws.
                int targetIndex = sourceSegments.indexOf(targetSegment);
                if (targetIndex == -1)
                {
                    throw new IllegalArgumentException("Segments do not match up.");
                }
                String sourceBreakId = (String)sourceBreakIds.get(targetIndex);
                sourceGroup1ids.add(sourceBreakId);
                if (!commonBreakpoint)
                {
                    // If a mapped source id lies below the target's break point, the two share one
                    // linkage and the second break is skipped.
                    if (sourceBreakId.startsWith(getBreakPointId(targetId)))
                    {
                        commonBreakpoint = true;
                    }
                }
            }
            List sourceGroup2ids = new ArrayList();
            it= group2ids.iterator();
            while (it.hasNext())
            {
                String targetId = (String)it.next();
                Element targetSegment = getSegment(targetId);
                int targetIndex = sourceSegments.indexOf(targetSegment);
                if (targetIndex == -1)
                {
                    throw new IllegalArgumentException("Segments do not match up.");
                }
                String sourceBreakId = (String)sourceBreakIds.get(targetIndex);
                sourceGroup2ids.add(sourceBreakId);
                if (!commonBreakpoint)
                {
                    if (sourceBreakId.startsWith(getBreakPointId(targetId)))
                    {
                        commonBreakpoint = true;
                    }
                }
            }
            breakLinkageBetweenGroups(sourceGroup1ids, sourceGroup2ids, op);
            if (!commonBreakpoint)
            {
                breakLinkageBetweenGroups(group1ids, group2ids, op);
            }
        }
    }

    /**
     * Break linkage between two groups of ids, trying the first group as referents first.
     */
    public void breakLinkageBetweenGroups(List group1ids, List group2ids, SiteMapOperation op)
    {
        // Retried with the groups swapped when every id of the first group has a reference at its
        // break point.
        if (!breakLinkage(group1ids, group2ids, op))
        {
            breakLinkage(group2ids, group1ids, op);
        }
    }

    /**
     * Break linkage between segments based on a specific order.
     * @param referentIds A list of candidate referent ids in preferrable order.
     * @param breakIds A list of candidate break ids that must break links.
     * @param op The operation that caused the break linkage - if this breakage
     * is to be tracked.
     */
    protected boolean breakLinkage(List referentIds, List breakIds, SiteMapOperation op)
    {
        Iterator it = referentIds.iterator();
        while (it.hasNext())
        {
            String uiId = (String)it.next();
            String breakPointId = getBreakPointId(uiId);
            String normalId = ReadOnlyNodeTreeXml.getNormalId(breakPointId);
            Element node = getNode(normalId);
            // The first candidate whose break point is not a reference becomes the referent. All
            // break ids are then made standalone. Returns false if every candidate is a reference.
            if (!isReference(node))
            {
                List references = new ArrayList(breakIds.size());
                Iterator it2 = breakIds.iterator();
                while (it2.hasNext())
                {
                    String breakId = getBreakPointId((String)it2.next());
                    Element referenceNode = getNode(ReadOnlyNodeTreeXml.getNormalId(breakId));
                    references.add(referenceNode);
                    op.getTouchedParentNodeIds().add(getParentUiId(breakId));
                }
                breakReferencesLinkage(references, op);
                return true;
            }
        }
        return false;
    }

    /**
     * Update linkage for specified node so that specified node breaks its linkage within the segment.
     */
    protected void breakLinkage(Element node, SiteMapOperation op)
    {
        op.getTouchedParentNodeIds().add(getParentUiId(getUiId(node)));
        if (isReference(node))
        {
            Element oldReferent = dereference(node);
            String uiId = getUiId(node);           
            // The id is listed as broken while the copy is made, so updatePhantomIds rewrites
            // operation ids below it. The list is cleared afterwards.
            op.getBrokenNodeIds().add(uiId);
            breakReferenceLinkage(node, op);
            // With threshold 1, the old referent is unmarked only if no references remain.
            cleanupReferent(oldReferent, 1, op);
            op.getBrokenNodeIds().clear();
        }
        else
        {        
            List references = getReferences(node.attributeValue("id"));
            if (!references.isEmpty())
            {
                Iterator it = references.iterator();
                while (it.hasNext())
                {
                    Element reference = (Element)it.next();
                    op.getTouchedParentNodeIds().add(getParentUiId(getUiId(reference)));
                }            
                // One of the references becomes the referent of the others.
                breakReferencesLinkage(references, op);
            }
            node.addAttribute("referent", null);
        }
    }

    /**
     * Break linkage between nodes outside of the segment.
     *
     * @param references Reference elements that should break.
     */
    protected void breakReferencesLinkage(List references, SiteMapOperation op)
    {
        if (!references.isEmpty())
        {
            // The first reference becomes a standalone copy and the others are repointed to it.
            // With three references, the first becomes referent of the other two; with one, it is
            // left unmarked.
            Element newReferent = (Element)references.get(0);
            Element oldReferent = dereference(newReferent);
            String oldUiId = getUiId(newReferent);
            op.getBrokenNodeIds().add(oldUiId);
            breakReferenceLinkage(newReferent, op);
            if (references.size() > 1)
            {
                String newReferentId = newReferent.attributeValue("id");
                for (int i = 1; i < references.size(); i++)
                {
                    Element reference = (Element)references.get(i);
                    reference.addAttribute("refid", newReferentId);
                    String uiId = getUiId(reference);
                    op.getBrokenNodeIds().add(uiId);
                    op.getTouchedParentNodeIds().add(uiId);
                }
                newReferent.addAttribute("referent", "true");
            }
            String newUiId = getUiId(newReferent);
            // Operation ids starting with the old UI id take the new prefix.
            updateBreakPointIds(op, oldUiId, newUiId);
            cleanupReferent(oldReferent, 1, op);
        }
        op.getBrokenNodeIds().clear();
    }

    /**
     * Break a single reference linkage.
     */
    protected void breakReferenceLinkage(Element referenceNode, SiteMapOperation op)
    {
        Element referentNode = dereference(referenceNode);
        String nodeId = referenceNode.attributeValue("id");
        // appendAttributes copies every attribute of the referent onto this element, including its
        // id. So the reference's own id is saved above and put back next, and the copied refid and
        // referent marks are removed. In dom4j an attribute set to null is removed.
        referenceNode.appendAttributes(referentNode);
        referenceNode.addAttribute("id", nodeId);
        referenceNode.addAttribute("refid", null);
        referenceNode.addAttribute("referent", null);
        // Child nodes are deep-copied with fresh ids, so the standalone copy never shares a node
        // id with the referent's subtree. Labels, links and aliases are copied as they are. A
        // reference built by createReferenceCopy has no children, so afterwards it holds exactly
        // the referent's content.
        Iterator it = referentNode.elementIterator();
        while (it.hasNext())
        {
            Element subelement = (Element)it.next();
            if ("node".equals(subelement.getName()))
            {
                referenceNode.add(deepCopy(subelement, false, true, op));
            }
            else
            {
                referenceNode.add(subelement.createCopy());
            }
        }
    }

    /**
     * make sure the source and target ID of the operation is valid after a break occurred.
     * @param op The operation which broke segments.
     * @param oldBreakPointId The old break point id.
     * @param newBreakPointId The new break point id for the node.
     */
    protected void updateBreakPointIds(SiteMapOperation op, String oldBreakPointId, String newBreakPointId)
    {
        if (op.getSourceId() != null && op.getSourceId().startsWith(oldBreakPointId))
        {
            // Prefix swap: with old "p" and new "q", "pc:" becomes "qc:".
            op.setSourceId(newBreakPointId + op.getSourceId().substring(oldBreakPointId.length()));
        }
        if (op.getTargetId() != null && op.getTargetId().startsWith(oldBreakPointId))
        {
            op.setTargetId(newBreakPointId + op.getTargetId().substring(oldBreakPointId.length()));
        }
    }

    /**
     * update phantom part of a given id.
     * @param op Operation containing the ids.
     * @param oldPhantomId The phantomId that should be replaced.
     * @param newId The new identifier.
     */
    protected void updatePhantomIds(SiteMapOperation op, String oldPhantomId, String newId)
    {
        if (op.getSourceId() != null && isBrokenNodeDescendant(op.getSourceId(), op))
        {
            op.setSourceId(updatePhantomId(op.getSourceId(), oldPhantomId, newId));
        }
        if (op.getTargetId() != null && isBrokenNodeDescendant(op.getTargetId(), op))
        {
            op.setTargetId(updatePhantomId(op.getTargetId(), oldPhantomId, newId));
        }
    }

    /**
     * Check if the uiId is a phantom below one of the broken node ids.
     * @param uiId The uiId which needs to be verified for breaking.
     * @param op Operation which happened.
     * @return true if uiId is a phantom whose break point is marked as broken.
     */
    protected boolean isBrokenNodeDescendant(String uiId, SiteMapOperation op)
    {
        if (isPhantom(uiId))
        {
            String breakPointId = getBreakPointId(uiId);
            // Only phantoms below a break point listed as broken are rewritten.
            return op.getBrokenNodeIds().contains(breakPointId);
        }
        return false;
    }

    /**
     * Replace the first occurrence of the old phantom id within the given id by the new id.
     * @param original The original identifier.
     * @param oldPhantomId The old phantomID that should be replaced.
     * @param newId The new phantom identifier - in UI base format.
     * @return The updated id.
     */
    protected String updatePhantomId(String original, String oldPhantomId, String newId)
    {
        // Replaces the first colon-delimited part equal to the old id. Replacing "ab" with "xy"
        // turns "s:ab:c:" into "s:xy:c:" and leaves "s:cab:" unchanged.
        return original.replaceFirst("(^|\\:)" + oldPhantomId + "\\"
                + ':', "$1" + newId + ':');
    }

    protected Element createReferenceCopy(Element sourceNode)
    {
        // Dereferencing first keeps references one level deep: a copy of a reference points at the
        // real referent.
        sourceNode = dereference(sourceNode);
        sourceNode.addAttribute("referent", "true");
        Element reference = DocumentFactory.getInstance().createElement("node");
        // A bare node with no children; its content comes from the referent.
        reference.addAttribute("id", newId());
        reference.addAttribute("refid", sourceNode.attributeValue("id"));
        reference.addAttribute("referent", null);
        return reference;
    }

    /**
     * Records each node's current id as its master id and marks it as not linked to the master.
     */
    public void applyMasterIds()
    {
        List nodes = mDocument.selectNodes("//node[@id]");
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            String oldId = node.attributeValue("id");
            // Overwrites any existing masterId and linkedToMaster on every node.
            node.addAttribute("masterId", oldId);
            node.addAttribute("linkedToMaster", Boolean.FALSE.toString());
        }
    }

    protected void reIdAllNodes(ReIdHelper helper)
    {
        // The selection includes references, so they get new ids as well.
        List nodes = mDocument.selectNodes("//node[@id]");
        Iterator it = nodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            reId(node, helper);
        }
    }

    public void reId(ReIdHelper helper)
    {
        // First give the site map a new id, then re-id all of its nodes.
        String oldId10 = UniqueIDGenerator.convert36to10(getSiteMapId());
        // The site map is re-id'd first. The helper may return an id it already recorded for the
        // old id, and the assert, active only with -ea, expects that id to equal the site map's
        // new one.
        helper.applyNewId(this, UniqueIDGenerator.newStringID36());
        String newId10 = UniqueIDGenerator.convert36to10(getSiteMapId());
        String rememberedId10 = helper.rememberNewId(oldId10, newId10);
        assert rememberedId10.equals(newId10) : "New ID from Site and SiteMap must match.";
        reIdAllNodes(helper);
    }
    
    protected void reId(Element node, ReIdHelper helper)
    {
        String oldId = node.attributeValue("id");
        // The id used is whatever the helper returns for the old id, not necessarily the one just
        // generated.
        String newId = helper.rememberNewId(oldId, UniqueIDGenerator.newStringID36());
        if (isReferent(node))
        {
            // The node is a referent; point all of its references at the new id.
            List references = getReferences(oldId);
            Iterator it = references.iterator();
            while (it.hasNext())
            {
                Element reference = (Element)it.next();
                reference.addAttribute("refid", newId);
            }
        }
        node.addAttribute("id", newId);
    }

    protected String newId()
    {
        return UniqueIDGenerator.newStringID36();
    }

    /**
     * Clears any links to the specified page.
     */
    public void clearLinksToPage(String pageName)
    {
        List linkedNodes = getNodesLinkedToPage(pageName);

        Iterator it = linkedNodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            SiteMapNode details = getNodeDetails(node);
            // Type none also drops the node's aliases, and the empty target removes any popup.
            details.setLinkType("none");
            details.setUrl("");
            details.setLinkTarget("");
            details.setQueryStrings(new String[0]);
            updateNodeDetails(node, details);
        }
    }

    /**
     * Replaces any links to the specified old page name with new page name.
     */
    public void updateLinksToPage(String oldPageName, String newPageName)
    {
        List linkedNodes = getNodesLinkedToPage(oldPageName);

        Iterator it = linkedNodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            SiteMapNode details = getNodeDetails(node);
            // Only the page name changes. The other details are reapplied, and popup settings are
            // read again from the config.
            details.setUrl(newPageName);
            updateNodeDetails(node, details);
        }
    }

    /**
     * Updates the SiteMap's ID.
     * 
     */
    public void setSiteMapId(String newId)
    {
        mDocument.getRootElement().addAttribute("id", newId);
    }

    public void setSiteMapId(long newId)
    {
        setSiteMapId(Long.toString(newId, 36));
    }
    
    /**
     * Returns a collection of aliases for all segment nodes belonging to the segment identified by the segmentId
     * @param segmentId The segment containing the segment nodes which have the 
     * aliases.
     * @return A <code>Set</code> (j.U.Set) of <code>ReservedAliasTerm</code> objects representing 
     * the aliases and the callers related data
     *
     */
    public Set getSegmentAliases(String segmentId)
    {
        // Set to be returned
        Set aliasList = new HashSet();
        
        // Find each node belonging to the given segment that has an alias
        String nodeXpath = "//segment[@id='" + segmentId + "']" + "//" + "node" + "[" + "aliases" + "/" + "alias" + "]";
        // First pass: aliased nodes stored inside the segment.
        List aliasNodes = mDocument.selectNodes(nodeXpath);
        
        // Add all the aliased siteNodes to the set
        Iterator it = aliasNodes.iterator();
        while (it.hasNext())
        {
            Element node = (Element)it.next();
            String siteMapNodeId = node.attributeValue("id");
            SiteMapNode siteMapNode = getNodeDetails(node);
            String[] aliases = siteMapNode.getAliases();
            
            int i;
            for (i=0;i<aliases.length;i++)
            {
                ReservedAliasTerm nodeAlias = new ReservedAliasTerm(aliases[i],siteMapNode.getName(),"segment", siteMapNodeId);
                aliasList.add(nodeAlias);
            }
            
        }
        
        // Xpath to get the references
        String refXpath = "//segment[@id='" + segmentId + "']" + "//" + "node" + "[@" + "refid" + "]";
        // Second pass: for each reference in the segment, the aliased nodes at or below its
        // referent, anywhere in the document. Those aliases appear in the segment through the
        // reference.
        List refNodes = mDocument.selectNodes(refXpath);
        
        // Add aliases from the references to the set
        Iterator iter = refNodes.iterator();
        
        while (iter.hasNext())
        {
            Element element = (Element)iter.next();
            String refId = element.attributeValue("refid");
            
            String xpath = "//node[" + "aliases" + "/" + "alias" + " and " + "ancestor-or-self::node[@id='" + refId + "']" + "]";
            List refNodeAliases = mDocument.selectNodes(xpath);
            Iterator it1 = refNodeAliases.iterator();
            while (it1.hasNext())
            {
                Element node = (Element)it1.next();
                String siteMapNodeId = node.attributeValue("id");
                SiteMapNode siteMapNode = getNodeDetails(node);
                String[] aliases = siteMapNode.getAliases();
                
                int i;
                for (i=0;i<aliases.length;i++)
                {
                    ReservedAliasTerm nodeAlias = new ReservedAliasTerm(aliases[i],siteMapNode.getName(),"segment", siteMapNodeId);
                    aliasList.add(nodeAlias);
                }
                
            }
        }
  
        return aliasList;
    }
    
    /**
     * Returns a collection of aliases for aliased nodes (and their references) within the sub-tree rooted at node identified by 'nodeId'
     * @param nodeId the id of the node whose sub-tree is being inspected.
     * @return A <code>Set</code> (j.U.Set) of <code>ReservedAliasTerm</code> objects representing 
     * the aliases and the callers related data
     */
    public Set getNodeAliases(String nodeId)
    {
        // Takes a normal id, not a UI id.
        final Element node = getNode(nodeId);
        return getNodeAliases(node);
    }
    
    /**
     * Returns a collection of aliases for aliased nodes (and their references) within the sub-tree rooted at 'node'
     * @param node DOM element for which caller wants alias data.
     * @return A <code>Set</code> (j.U.Set) of <code>ReservedAliasTerm</code> objects representing 
     * the aliases and the callers related data
     */
    public Set getNodeAliases(Element node)
    {
        // Set to be returned
        Set aliasList = new HashSet();
        
        boolean isReference = false;
        
        if (node.attributeValue("refid") != null)
        {
            isReference = true;
        }

        String realNodeId;
                
        if (isReference)
        {
            // If this is a reference, use the id of the node it refers to.
            realNodeId = node.attributeValue("refid");
        }
        else
        {     
            // If not, use the node's own id.
            realNodeId = node.attributeValue("id");
        }
        
        // Grab the aliases based on the node id, (If a node is aliased, so are any refs to it)
        String nodeAliasesXpath = "descendant-or-self::node[" + "aliases" + "/" + "alias" + " and " + "ancestor-or-self::node[@id='" + realNodeId + "']" + "]";
        // Relative to the node, this finds aliased nodes in its own subtree.
        List nonRefNodeAliases = node.selectNodes(nodeAliasesXpath);
        
        // Add all the aliases from the first set of nodes (the nodes themselves that have aliases)
        Iterator it = nonRefNodeAliases.iterator();
        while (it.hasNext())
        {
            Element tempNode = (Element)it.next();
            String siteMapNodeId = tempNode.attributeValue("id");
            SiteMapNode siteMapNode = getNodeDetails(tempNode);
            String[] aliases = siteMapNode.getAliases();
            
            int i;
            for (i=0;i<aliases.length;i++)
            {
                ReservedAliasTerm nodeAlias = new ReservedAliasTerm(aliases[i],siteMapNode.getName(),"segment", siteMapNodeId);
                aliasList.add(nodeAlias);
            }
            
        }
        
        // Get all the references from this point
        String refXpath = "descendant::node[@refid]";
        List refNodes = node.selectNodes(refXpath);
        
        // Iterate through the references and grab their aliases and alias data
        Iterator iter = refNodes.iterator();
        
        while (iter.hasNext())
        {
            Element element = (Element)iter.next();
            realNodeId = element.attributeValue("refid");
            
            // Find other aliases relating to the nodes that are aliased, including all references to that node
            nodeAliasesXpath = "descendant-or-self::node[" + "aliases" + "/" + "alias" + " and " + "ancestor-or-self::node[@id='" + realNodeId + "']" + "]";
            // Searched across the whole document, so referenced subtrees stored elsewhere count.
            List refNodeAliases = mDocument.selectNodes(nodeAliasesXpath);
            Iterator it1 = refNodeAliases.iterator();
            while (it1.hasNext())
            {
                Element tempNode = (Element)it1.next();
                String siteMapNodeId = tempNode.attributeValue("id");
                SiteMapNode siteMapNode = getNodeDetails(tempNode);
                String[] aliases = siteMapNode.getAliases();
                
                int i;
                for (i=0;i<aliases.length;i++)
                {
                    ReservedAliasTerm nodeAlias = new ReservedAliasTerm(aliases[i],siteMapNode.getName(),"segment", siteMapNodeId);
                    aliasList.add(nodeAlias);
                }                
            }           
        }
        
        return aliasList;
    }
    
    /**
     * Returns the SiteSegment instance for the segment node in which the specified nodeId lives
     * @param nodeId Id specific for the node that caller wants the segment for
     * @return A SiteSegment instance representing the segment in which the node in question lives
     *
     */
    public SiteSegment getNodeSegment(String nodeId)
    {
        // Gets the segment element in which the node with the supplied id resides
        Element segmentElement = getSegment(nodeId);
        // Gets the site segment for the segment retrieved above
        SiteSegment siteSegment = getSegmentInfo(segmentElement.attributeValue("id"));
                
        return siteSegment;
    }
    
    /**
     * Returns true if the specified node has alias data associated with it
     * @param uiId - The UI id of the node
     * 
     * @return <code>true</code> if the node has alias data associated with it, <code>false</code> otherwise
     */
    public boolean hasAliases(String uiId)
    {
        Element node = getNode(ReadOnlyNodeTreeXml.getNormalId(uiId));
        
        return hasAliases(node);
    }

    /**
     * Returns true if the specified node has alias data associated with it
     * @param node (DOM element for which caller is inquiring)
     * 
     * @return <code>true</code> if the node has alias data associated with it, <code>false</code> otherwise
     */
    public boolean hasAliases(Element node)
    {
        // Boolean to hold the return value
        boolean hasAliases = false;
        
        boolean isReference = false;
        
        // Determine if this is a scan for the a node & it's descendants, or a reference & it's descendants
        if (node.attributeValue("refid") != null)
        {
            isReference = true;
        }

        String realNodeId;
                
        // If this is a reference, the aliases should be grabbed using the references id.
        if (isReference)
        {
            realNodeId = node.attributeValue("refid");
        }
        else
        {      
            realNodeId = node.attributeValue("id");
        }
        
        // Searched across the whole document: true if any aliased node lies at or below the node
        // with this id, or below the referent when the node is a reference.
        String xpath = "//node[" + "aliases" + "/" + "alias" + " and " + "ancestor-or-self::node[@id='" + realNodeId + "']" + "]";
        // If there is more than 0 for this node there must be some aliases
        List refNodeAliases = mDocument.selectNodes(xpath);
        if (refNodeAliases.size()>0)
        {
            hasAliases=true;
        }
        
        return hasAliases;
    }

    @Override
    public String getId()
    {
        return getSiteMapId();
    }

    @Override
    public void setId(String id)
    {
        setSiteMapId(id);
    }
    
    /**
     * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#getDependantURIs(com.melvaza.livesite.model.EndUserSite)
     */
     @Override
     public Set<DependentURI> getDependantURIs(EndUserSite site)
     {
         Collection<SiteSegment> segments = getSiteSegments().values();
         Set<DependentURI> uris = new HashSet<DependentURI>();
         
         for (SiteSegment segment : segments)
         {
             if(segment.isEnabled())
             {
                 // Every segment contributes a URI: enabled segments as rule URIs, disabled ones
                 // as disabled-segment URIs.
                 uris.add(DependentURI.createRuleURI(RulesFileType.SEGMENT.getRelativeVpath(segment.getSegment().getName())));
             }
             else
             {
                 uris.add(DependentURI.createDisabledSegmentURI(RulesFileType.SEGMENT.getRelativeVpath(segment.getSegment().getName())));
             }
         }
         // add a dependency to the segment priority file
         if (getEnabledSegments().size()>0)
         {
             // The priority file is a dependency only while some segment is enabled.
             uris.add(DependentURI.createFileURI(RulesFileType.SEGMENT.getRelativeVpath("segment.priority")));
         }
         // The leading // searches the whole document. Only page and URL links contribute.
         List<Node> nodes = mDocument.getRootElement().selectNodes("//node[link/@type=\"page\" or link/@type=\"url\"]");
         for (Iterator it = nodes.iterator();it.hasNext();)
         {
             SiteMapNode smn = getNodeDetails((Element)it.next());
             uris.addAll(smn.getDependantURIs(site));
         }
         return uris;
     }
         
      /**
      * @see com.melvaza.livesite.model.page.DependantURIHolderIfc#updateReferences(com.melvaza.livesite.model.EndUserSite, java.util.Map)
      */
     @Override
     public boolean updateReferences(EndUserSite site, Map<String, String> paths)
     {
         // nothing to do on the site map.
       return false;
     }
     
     /**
      * Renames segment with provided new name
      * @param oldRuleName old rule name
      * @param newRuleName name of segment, rule attached to the segment.
      * @return true if successful, false if not found
      */
     public boolean updateSegmentPath(String oldRuleName, String newRuleName)
     {
       Element segmentElement = getSegmentElementByName(oldRuleName);
       
       if (segmentElement != null)
       {
            // Both the XML attribute and the in-memory segment name are renamed.
            segmentElement.addAttribute("rule-name", newRuleName);
            getSiteSegmentByName(oldRuleName).getSegment().setName(newRuleName);
            return true;
       }
         
         return false;
           
     }
}
