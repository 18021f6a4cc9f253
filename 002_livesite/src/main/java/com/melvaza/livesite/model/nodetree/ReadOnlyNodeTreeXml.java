package com.melvaza.livesite.model.nodetree;

import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.migration.AdaptiveMigrationFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.comparators.NullComparator;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Works on a migrated copy of a navigation tree. A UI id is the path of node ids from the top,
 * each segment followed by 'P' for a reference, 'R' for a referent, then ':'. For example, node 7
 * under reference 5 under node 1 is "1:5P:7:".
 */
public class ReadOnlyNodeTreeXml implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The logger to use for all logging in this class.
     */
    protected transient Log mLogger = LogFactory.getLog(getClass());
    
    public static final String ELEMENT_NODES = "nodes";
    public static final String ELEMENT_TREE = "tree";
    public static final String ELEMENT_NODE = "node";
    public static final String ELEMENT_LABEL = "label";
    public static final String ELEMENT_DESCRIPTION = "description";
    public static final String ELEMENT_VPATH = "vpath";
    public static final String ELEMENT_WORKAREA = "workarea";
    public static final String ELEMENT_POPUP = "popup";
    public static final String ELEMENT_TARGET_WINDOW_NAME = "targetWindowName";
    public static final String ELEMENT_WINDOW_FEATURES = "windowFeatures";
    public static final String ELEMENT_TAXONOMY = "taxonomy";
    public static final String ELEMENT_AREA = "area";
    public static final String ATTR_ID = "id";
    public static final String ATTR_REFID = "refid";
    public static final String ATTR_REFERENT = "referent";
    public static final String ATTR_PHANTOM = "ancestor-has-linkage";
    public static final String ATTR_CHILD_COUNT = "child-count";
    public static final String ATTR_ALLOW_CHILDREN = "allow-children";
    public static final String ATTR_DELETABLE = "deletable";
    public static final String ATTR_LABEL_RESOURCE_KEY = "key";
    public static final String ATTR_PROMPT = "prompt";
    public static final String ATTR_ALIASES = "aliases";
    public static final String ATTR_CREATION_DATE = "creation-date";
    public static final String ATTR_MODIFIED_DATE = "last-modified-date";
    public static final String ATTR_EXPIRATION_DATE = "expiration-date";
    public static final String ATTR_ENABLED = "enabled";
    
    public static final char ID_SEPARATOR = ':';
    public static final char ID_REFERENT_SYMBOL = 'R';
    public static final char ID_REFERENCE_SYMBOL = 'P';
    
    protected final Document mDocument;
    protected final String mVPath;
    
    
    /**
     * Compares menu nodes based upon text within their label element.
     */
    public static class LabelComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Element e1 = (Element)o1;
            Element e2 = (Element)o2;
            Element label1 = e1.element(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
            Element label2 = e2.element(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
            return Dom4jUtils.TEXT_COMPARATOR.compare(label1, label2);
        }
    }
   
    /**
     * Null entries sort after non-null ones.
     */
    public static final Comparator LABEL_COMPARATOR = new NullComparator(new LabelComparator());
    
    
    /**
     * Initialize an instance of this class for a Live Site-style XML file.
     * 
     * @param document the XML representing a user's navigation tree
     * @param vPath the vPath of the navigation tree xml
     */
    public ReadOnlyNodeTreeXml(String document, String vPath)
    {
        this(Dom4jUtils.newDocument(document), vPath);
    }


    /**
     * Initialize an instance of this class for a Live Site-style XML file.
     * 
     * @param document the XML representing a user's navigation tree
     * @param vPath the vPath of the navigation tree xml
     */
    public ReadOnlyNodeTreeXml(Document document, String vPath)
    {
        // The clone is a deep copy, so later edits to the caller's document do not show in
        // mDocument.
        Element root = AdaptiveMigrationFactory.migrate(document.getRootElement());
        mDocument = DocumentHelper.createDocument((Element)root.clone());
        mVPath = vPath;
    }


    /**
     * Gets the vPath of the navigation tree xml that this class represents.
     *
     * @return the vPath
     */
    public String getVPath()
    {
        return mVPath;
    }
    
    
    /**
     * Retrieves the DOM created from the contents of the navigation tree xml.
     * 
     * @return the DOM representing the navigation tree xml
     */
    public Document getDocument()
    {
        return mDocument;
    }
    

    /**
     * Retrieves the XML representing the detailed information about the node or reference
     * identified by <code>uiId</code>.  This information is independent of the logged in user's 
     * privileges.
     * 
     * @param uiId the UI ID of the node or reference.
     * @return the re-branded XML with additional information about the node or reference.
     */
    public Document getDetailsDocument(String uiId)
    {
        return getDetailsDocument(getElement(uiId), uiId);
    }
    
    
    /**
     * Creates the details document for the given node or reference identified by <code>uiId</code>.
     * 
     * @param element the element within the XML
     * @param uiId the id that identifies that XML element
     * @return the re-branded XML with additional information about the node or reference.
     * @throws IllegalArgumentException if unknown element
     */
    protected Document getDetailsDocument(Element element, String uiId)
    {
        // call the appropriate method for the detail document based on node type
        if (ELEMENT_NODE.equals(element.getName()))
        {
            return getNodeDetailsDocument(element, uiId);
        }
        
        throw new IllegalArgumentException("Don't know how to create details document for element named '" +
                                          element.getName() + "' with id " + uiId);
    }
    
    
    /**
     * Retrieves the XML representing the detailed information about the node or reference
     * referred to by <code>node</code>.  This information is independent of the logged in user's 
     * privileges.
     * 
     * @param node the node or reference represented by <code>uiId</code>
     * @param uiId the UI ID of the node or reference
     * @return the re-branded XML with additional information about the node or reference
     */
    public Document getNodeDetailsDocument(Element node, String uiId)
    {
        Document nodeDoc = DocumentFactory.getInstance().createDocument();

        // if a reference, use the referent
        node = dereference(node);
        
        // add node with attributes and only children whose names are NOT 'node'
        Element newNode = DocumentFactory.getInstance().createElement(ELEMENT_NODE);
        // This also copies the referent's own id, which the next line overwrites.
        newNode.appendAttributes(node);
        newNode.addAttribute(ATTR_ID, uiId);
        applyEnabledDisabled(newNode);
        
        for (Iterator it = node.elementIterator(); it.hasNext(); )
        {
            Element child = (Element)it.next();
            // Nested nodes are left out; only label, description and other non-node children are
            // copied.
            if (ELEMENT_NODE.equals(child.getName()) == false)
            {
                newNode.add(child.createCopy());
            }
        }
        
        nodeDoc.add(newNode);
        
        return nodeDoc;
    }
    
    
    /**
     * Generates an XML tree containing the children of the given node.
     * 
     * @param nodeID the node id
     * @return XML document containing only children of requested nodes
     */
    public Document getChildrenForUi(String nodeID)
    {
        return getChildrenForUi(Arrays.asList(new String[]{nodeID}));
    }
    
    
    /**
     * Generates an XML tree containing the children of the given nodes.
     * 
     * @param nodeIDs the node ids for which children will be retrieved
     * @return XML document containing only children of requested nodes
     */
    public Document getChildrenForUi(List nodeIDs)
    {
        Document nodesDoc = DocumentFactory.getInstance().createDocument();
        nodesDoc.addElement(ELEMENT_NODES);
        
        // Shared across the whole list, so an id requested twice yields a single entry.
        Set listedNodes = new HashSet();
        getChildrenForUi(nodeIDs, nodesDoc.getRootElement(), listedNodes);
        
        return nodesDoc;
    }
    
    
    /**
     * Adds the children of the given nodes to the document being built.
     * 
     * @param uiIds the IDs of the nodes from which children will be generated
     * @param docRoot root elem of the document being built.
     * @param listedNodes contains the list of nodes that have already been added as children to
     * the document.  Prevents adding a duplicate when there are multiple references to the same
     * node in the source document
     */
    protected void getChildrenForUi(List uiIds, Element docRoot, Set listedNodes)
    {
        for (Iterator it = uiIds.iterator(); it.hasNext(); )
        {
            String uiId = (String)it.next();
            
            // don't add a duplicate, consider them only once per id
            if (listedNodes.contains(uiId))
            {
                continue;
            }
            
            listedNodes.add(uiId);
            
            Element element = getElement(uiId);
            // Unknown ids are skipped without error.
            if (element != null) {
                getChildrenForUi(element, uiId, docRoot);
            }
        }
    }
    
    
    /**
     * Retrieves the XML representing the child information about the node or reference
     * identified by <code>uiId</code>.  This information is for consumption by the menu. 
     * 
     * @param element the element within the XML
     * @param uiId the id that identifies that XML element
     * @param outRoot XML representing information about <code>node</code>
     * @throws IllegalArgumentException if unknown element
     */
    protected void getChildrenForUi(Element element, String uiId, Element outRoot)
    {
        // call the appropriate method based on node type
        if (ELEMENT_NODE.equals(element.getName()))
        {
            getNodeChildrenForUi(element, uiId, outRoot);
            return;
        }
        
        throw new IllegalArgumentException("Don't know how to get children for element named '" +
                                          element.getName() + "' with id " + uiId);
    }
    
    
    /**
     * Retrieves the XML representing the child information about the node or reference
     * referred to by <code>node</code>.  This information is for consumption by the menu. 
     * 
     * @param node the node or reference represented by <code>uiId</code>
     * @param uiId the UI ID of the node or reference
     * @param outRoot XML representing information about <code>node</code>
     */
    protected void getNodeChildrenForUi(Element node, String uiId, Element outRoot)
    {
        // must check phantom before dereferencing
        boolean phantoms = isReference(node) || 
                           isReferent(node) || 
                           ancestorHasLinkage(uiId);
        
        // if a reference, we need to get referent's children
        node = dereference(node);
        
        // create the new node carrying only the id
        Element newNode = DocumentFactory.getInstance().createElement(ELEMENT_NODE);
        // The entry keeps the requested UI id even when the node is a reference.
        newNode.addAttribute(ATTR_ID, uiId);
        outRoot.add(newNode);
        
        for (Iterator childIt = node.elementIterator(ELEMENT_NODE); childIt.hasNext(); )
        {
            Element child = (Element)childIt.next();
            Element newChild = createUiCopy(child, uiId);
            // The flag is computed from the node before dereferencing, because after dereference()
            // isReference is always false. It is true when this node is a reference or referent,
            // or when one appears earlier in its UI id.
            newChild.addAttribute(ATTR_PHANTOM, String.valueOf(phantoms));
            newNode.add(newChild);
            
            // make sure all nodes beneath this node appear directly after it
            moveNodeToEnd(outRoot, newChild.attributeValue(ATTR_ID));
        }
    }
    
    
    /**
     * Moves all nodes beginning with <code>nodeId</code> to the end of their respective node list.
     *  
     * @param docRoot root elem of the document being built.
     * @param nodeId node section of ui id
     */
    protected void moveNodeToEnd(Element docRoot, String nodeId)
    {
        // Moves every entry whose id starts with nodeId to the end. Child UI ids extend the
        // parent's id up to a ':', so "1:5:" matches "1:5:7:" but not "1:55:". Children already
        // listed for an earlier requested id thus end up after this parent.
        for (Iterator it = docRoot.elementIterator(ELEMENT_NODE); it.hasNext(); )
        {
            Element node = (Element)it.next();
            String id = node.attributeValue(ATTR_ID);
            if (id.startsWith(nodeId))
            {
                docRoot.add(node.detach());
            }
        }
    }
    
    
    protected Element createUiCopy(Element element, String parentId)
    {
        // call the appropriate copy method based on child node type
        if (ELEMENT_NODE.equals(element.getName()))
        {
            return createNodeUiCopy(element, parentId);
        }
        
        throw new IllegalArgumentException("Don't know how to get children for element named '" +
                                          element.getName() + "'");
    }
    
    
    /**
     * Copies <code>node</code> for consumption by the menu.
     * 
     * @param node the node to copy
     * @param parentID the parent's UI id
     * @return the copied node
     */
    protected Element createNodeUiCopy(Element node, String parentID)
    {
        // calculate the ui id
        String newId = appendId(parentID, node);

        // determine if reference and referent or reference-only
        boolean reference = false;
        if (isReference(node))
        {
            reference = true;
            node = dereference(node);
        }

        // copy the node, all attributes and label (copy)
        Element newNode = DocumentFactory.getInstance().createElement(ELEMENT_NODE);
        newNode.appendAttributes(node);
        
        // remove referent if reference-only, otherwise use value from node
        if (reference)
        {
            // A null value removes the referent attribute that was copied from the referent, so a
            // reference copy is not marked as a referent.
            newNode.addAttribute(ATTR_REFERENT, null);
        }
        applyEnabledDisabled(newNode);
        
        // rather than passing on all the children of the node, we make the assumption that the
        // menu only ever needs access to the child-count.  applying that attribute here, and not
        // copying the node's children will save us space.
        List children = node.elements(ELEMENT_NODE);
        // The count is taken from the referent when the node is a reference.
        newNode.addAttribute(ATTR_CHILD_COUNT, String.valueOf(children.size()));

        // copy in the label element (copy)
        Element label = node.element(ELEMENT_LABEL);
        if (label != null)
        {
            newNode.add(label.createCopy());
        }
        
        // add the id of this node
        newNode.addAttribute(ATTR_ID, newId);
        
        return newNode;
    }
    
    
    /**
     * Adds an enabled/disabled attribute if the element has an expiration date.
     * 
     * @param element the element to inspect and supplement
     */
    protected void applyEnabledDisabled(Element element)
    {
        long expirationDate = getExpirationDate(element);
        if (expirationDate != -1)
        {
            // The expiration date is milliseconds since the epoch. "true" is written while now is
            // before it. With no expiration date, or an unparsable one, no enabled attribute is
            // added.
            element.addAttribute(ATTR_ENABLED, String.valueOf(System.currentTimeMillis() < expirationDate));
        }
    }
    
    
    /**
     * Gets the value of the expiration date attribute.
     * 
     * @param element the element to inspect
     * @return the time of expiration, or -1 if no (parsable) expiration date
     */
    protected long getExpirationDate(Element element)
    {
        String expiration = element.attributeValue(ATTR_EXPIRATION_DATE);
        if (expiration != null)
        {
            try
            {
                return Long.parseLong(expiration);
            }
            catch (NumberFormatException e)
            {
                mLogger.error("Unparsable value " + ATTR_EXPIRATION_DATE + "=\"" + expiration +
                              "\" in xml: " + getVPath());
            }
        }
        
        // A literal "-1" is treated the same as no expiration date.
        return -1;
    }
    
    
    /**
     * Retrieves the element from the tree, based upon the ui id given.
     * Takes into account references and referents.
     * 
     * @param uiId the uiId
     * @return the Element, or <code>null</code> if not found
     */
    protected Element getElement(String uiId)
    {
        return getNode(getNormalId(uiId));
    }

    
    /**
     * Retrieves a node from the document given its "normal" id.
     * 
     * @param id the id of the node
     * @return the node including all children, or <code>null</code> if not found
     */
    protected Element getNode(String id)
    {
        // Searches the whole document and returns the first match in document order.
        return (Element)mDocument.selectSingleNode("//node[@id=" + toXPathLiteral(id) + "]");
    }


    /**
     * Builds an XPath string literal that represents <code>value</code> exactly, using
     * <code>concat()</code> when the value contains both kinds of quote.
     * 
     * @param value the text to express as a literal
     * @return the XPath literal expression
     */
    private static String toXPathLiteral(String value)
    {
        // A null value becomes the text "null".
        String text = String.valueOf(value);
        if (text.indexOf('\'') == -1)
        {
            return "'" + text + "'";
        }
        if (text.indexOf('"') == -1)
        {
            return "\"" + text + "\"";
        }
        // For a'b"c this builds concat('a', "'", 'b"c'). Each single quote is emitted as a
        // double-quoted piece, and the rest stays single-quoted.
        StringBuffer buff = new StringBuffer("concat(");
        int start = 0;
        int quote;
        while ((quote = text.indexOf('\'', start)) != -1)
        {
            buff.append('\'').append(text.substring(start, quote)).append("', \"'\", ");
            start = quote + 1;
        }
        buff.append('\'').append(text.substring(start)).append("')");
        return buff.toString();
    }


    /**
     * Dereferences <code>node</code>, if it is a reference. 
     * 
     * @param node the node to dereference.
     * @return the dereferenced node
     */
    protected Element dereference(Element node)
    {
        String refid = node.attributeValue(ATTR_REFID);
        if (refid != null)
        {
            node = getNode(refid);
        }
        
        // a referent should never reference something else!
        if (isReference(node))
        {
            // References are one level only: a reference that points at another reference throws.
            throw new IllegalStateException("Invalid XML format.");
        }
        
        return node;
    }


    /**
     * Retrieves the "fully expanded" UI ID for <code>node</code>
     * 
     * @param parentUiId the parent node's UI ID
     * @param node the child node for which the UI id is being created
     * @return the fully expanded UI id
     */
    protected String appendId(String parentUiId, Element node)
    {
        StringBuffer newId = new StringBuffer(parentUiId);
        appendId(newId, node);
        return newId.toString();
    }
    
    
    /**
     * Appends to <code>uiId</code> the appropriate portion of node's id, based upon whether the node
     * is a normal node, a reference, or a referent. 
     * 
     * @param uiId the id under construction to which the id of <code>node</code> is to be appended
     * @param node the node to be appended
     */
    protected void appendId(StringBuffer uiId, Element node)
    {
        // A node with id 12 gives "12P:" as a reference, "12R:" as a referent, and "12:"
        // otherwise. The refid check comes first, so a node with both attributes gets 'P'.
        uiId.append(node.attributeValue(ATTR_ID));

        if (isReference(node))
        {
            uiId.append(ID_REFERENCE_SYMBOL);
        }
        else if (isReferent(node))
        {
            uiId.append(ID_REFERENT_SYMBOL);
        }
        
        uiId.append(ID_SEPARATOR);
    }
    
    
    /**
     * Answers whether or not <code>node</code> is a reference.
     * 
     * @param node the node to check
     * @return <code>true</code> if a reference, else <code>false</code>
     */
    protected boolean isReference(Element node)
    {
        return node.attributeValue(ATTR_REFID) != null;
    }
    
    
    /**
     * Answers whether or not <code>node</code> is a referent.
     * 
     * @param node the node to check
     * @return <code>true</code> if a referent, else <code>false</code>
     */
    protected boolean isReferent(Element node)
    {
        return node.attributeValue(ATTR_REFERENT) != null;
    }
    

    /**
     * Gets all nodes that reference the specified referent node id. 
     * 
     * @param referentNodeId the node id of the referent node.
     * @return the list of references, can be empty.
     */
    protected List getReferences(String referentNodeId)
    {
        return mDocument.selectNodes("//node[@refid = " + toXPathLiteral(referentNodeId) + "]");
    }


    /**
     * Returns whether or not an ancestor of the node for <code>id</code> has branch-level linkage
     * (the ancestor is a reference or referent).
     * 
     * @param id the id of the node in question.
     * @return <code>true</code> if an ancestor of the denoted node has branch-level linkage
     */
    protected boolean ancestorHasLinkage(String id)
    {
        int indexr = id.indexOf(ID_REFERENCE_SYMBOL);
        int indexR = id.indexOf(ID_REFERENT_SYMBOL);
        // The node's own marker sits at end and is ignored; only a marker earlier in the id
        // counts. For example, "3R:7:" has R at 1 and end 3, so it returns true. "3:7P:" has P at
        // 3, so it returns false. Only the first occurrence of each symbol is checked.
        int end = id.length() - 2;   // -2 since the last char is ID_SEPARATOR
        return ((indexr != -1 && indexr != end) || (indexR != -1 && indexR != end));
    }
    

    /**
     * Returns whether or not a descendant of <code>node</code> has
     * branch-level linkage (the descendant is a reference or referent).
     * 
     * @param node the node in question (not yet de-referenced)
     * @return <code>true</code> if a descendant has branch-level linkage
     */
    protected boolean descendantHasLinkage(Element node)
    {
        return !getDescendantsWithLinkage(node).isEmpty();
    }
    

    /**
     * Gets all descendants of <code>node</code> that have linkage.
     * 
     * @param node the node in question (not yet de-referenced)
     * @return the list of all descendants having linkage, can be empty.
     */
    protected List getDescendantsWithLinkage(Element node)
    {
        // The descendant axis excludes the node itself.
        return node.selectNodes("./descendant::node[@refid or @referent]");
    }
    
    
    /**
     * Retrieves the UI id for the node represented by <code>node</code>.  This will return the UI
     * id for the root of this document, if passed.
     * 
     * @param node the node
     * @return UI id (with ":" appended)
     */
    public String getUiId(Element node)
    {
        StringBuffer buff = new StringBuffer();
        getUiId(node, buff);
        return buff.toString();
    }
    
    
    /**
     * Retrieves the complete UI ID of <code>node</code>, and appends that to <code>buff</code>.
     * 
     * @param node the Element for which the UI ID is to be created
     * @param buff the UI ID being built
     */
    protected void getUiId(Element node, StringBuffer buff)
    {
        Element parent = node.getParent();
        // Recursion stops at the first parent with no id attribute, such as the document's root
        // element. That is where the UI id starts.
        if ((parent != null) && (parent.attribute(ATTR_ID) != null))
        {
            getUiId(parent, buff);
        }
        appendId(buff, node);
    }
    
    
    /**
     * Retrieves the "normal" ID for a node from a ui expanded id.  Removes all separators and node
     * references.
     * 
     * @param uiId the node id with all ":" separators
     * @return the "normalized" node id
     */
    public static String getNormalId(String uiId)
    {
        // uiId must be non-empty. Input without a trailing ':' is returned unchanged. For example,
        // "1:5P:" becomes "1:5P", then "5P", then "5".
        String id = uiId;
        if (id.charAt(id.length() - 1) == ID_SEPARATOR) 
        {
            // strip off the former leaf marker
            id = id.substring(0, id.length() - 1);

            // get the normal id, possibly including reference marker
            int index = id.lastIndexOf(ID_SEPARATOR);
            if (index >= 0) 
            {
                id = id.substring(index + 1);
            }
            
            // strip off any trailing symbol
            if (id.charAt(id.length() - 1) == ID_REFERENT_SYMBOL ||
                id.charAt(id.length() - 1) == ID_REFERENCE_SYMBOL)
            {
                id = id.substring(0, id.length() - 1);
            }
        }
        
        return id;
    }
    
    
    /**
     * Retrieves the UI id for the parent of the element identified by <code>uiId</code>.
     * 
     * @param uiId the UI id (with ":" appended to mark leaf nodes)
     * @return the parent id, or <code>null</code> if <code>uiId</code> has no parent part
     */
    protected String getParentUiId(String uiId)
    {
        String id = uiId;
        // For example, "1:5P:7:" gives "1:5P:", and "7:" has no parent part, so it gives null.
        if (id.charAt(id.length() - 1) == ID_SEPARATOR) 
        {
            id = id.substring(0, id.length() - 1);
        }
        
        int index = id.lastIndexOf(ID_SEPARATOR);
        if (index >= 0) {
            return id.substring(0, index + 1);
        }
        
        return null;
    }


    /**
     * Returns whether or not the UI ID given is pointing at a DocumentRoot (its only ':' is the
     * last character)
     * 
     * @param uiId the node id with all ":" separators
     * @return <code>true</code> if a root node
     */
    protected boolean isDocRootId(String uiId)
    {
        // True only when the first ':' is the last character, e.g. "1:" is true and "1:5:" is
        // false.
        int index = uiId.indexOf(ID_SEPARATOR);
        return index + 1 == uiId.length();
    }

    
    /**
     * Returns whether or not the UI ID given is pointing at a node in a taxonomy.
     * 
     * @param uiId the node id with all ":" separators
     * @return <code>true</code> if pointing at a node in a taxonomy.
     */
    protected boolean isTreeId(String uiId)
    {
        // True when the id has exactly two separators, e.g. "1:5:" is true, while "1:" and
        // "1:5:7:" are false.
        int firstSeparator = uiId.indexOf(ID_SEPARATOR);
        String remainder = uiId.substring(firstSeparator + 1);
        return remainder.indexOf(ID_SEPARATOR) != -1 &&
               remainder.indexOf(ID_SEPARATOR) == remainder.lastIndexOf(ID_SEPARATOR);   
    }
    
    
    /**
     * Given a TreeUiId (one that points at a taxonomy or node within a taxonomy), this method will
     * return the ui id of the top of that taxonomy.  It is assumed that <code>uiId</code> is a
     * TreeUiId.
     * 
     * @param uiId the uiId pointing to a node in the Tree.
     * @return the Ui Id of the tree root
     */
    protected String getTreeUiId(String uiId)
    {
        // assume that the Tree root is the second no-trailer section of the ui id
        int index = uiId.indexOf(ID_SEPARATOR);
        // For example, "1:5:7:" gives "1:5:". With a single separator the second search gives -1
        // and the result is "".
        index = uiId.indexOf(ID_SEPARATOR, index + 1);
        return uiId.substring(0, index + 1);
    }

    
    /**
     * Copies the label of <code>node</code> into a new node whose id attribute is <code>id</code>.
     * 
     * @param node the node to copy
     * @param id the new id
     * @return the copied node
     */
    protected Element createLabelIdCopy(Element node, String id)
    {
        // copy the node, id and label (copy)
        Element newNode = DocumentFactory.getInstance().createElement(ELEMENT_NODE);
        Element label = node.element(ELEMENT_LABEL);
        if (label != null)
        {
            newNode.add(label.createCopy());
        }
        newNode.addAttribute(ATTR_ID, id);
        return newNode;
    }
    
    
    /**
     * Performs the same stuff as <code>getChildrenForUi(String)</code>, but does not return the
     * node with id <code>excludeUiId</code>.
     * 
     * @param uiId the UI id of the node for which the children should be retrieved
     * @param excludeUiId the id of a node to exclude
     * @return node children of <code>uiId</code>
     */
    public Document getFilteredChildrenForUi(String uiId, String excludeUiId)
    {
        Document doc = getChildrenForUi(uiId);
        // filter out the given node
        Element excluded = (Element)doc.selectSingleNode("//*[@id=" + toXPathLiteral(excludeUiId) + "]");
        if (excluded != null)
        {
            excluded.detach();
        }
        return doc;
    }

    
    /**
     * Retrieves a 'flat' list, sorted by label, of the descendants of the node <code>rootUiId</code>,
     * leaving out the node <code>excludeUiId</code> and its descendants.  Duplicate labels are
     * numbered and extended with the labels of their ancestors.
     * 
     * @param rootUiId the UI id of the node whose descendants are listed
     * @param excludeUiId the UI id of the node to leave out
     * @return the 'flat' list document for the given node.
     */
    public Document getFilteredFlatList(String rootUiId, String excludeUiId)
    {
        Document subTree = DocumentFactory.getInstance().createDocument();
        subTree.addElement(ELEMENT_NODES);
        
        // Find all descendants outside the excluded branch...
        String excludeId = getNormalId(excludeUiId);
        Element source = getElement(rootUiId);
        // Matches on the normal id, so the excluded node and everything beneath it drop out
        // wherever they sit. The root itself is never listed.
        List nodes = new ArrayList(
            source.selectNodes("./descendant::node[not(ancestor-or-self::node[@id=" + toXPathLiteral(excludeId) + "])]"));
        
        // ...and sort them
        Collections.sort(nodes, LABEL_COMPARATOR);
        
        // Find and keep track of duplicate names, so we can rename the dups
        // with the ancestor names.
        Set names = new HashSet();
        Set duplicates = new HashSet();
        for (Iterator it = nodes.iterator(); it.hasNext();)
        {
            Element element1 = (Element)it.next();
            String name = element1.elementText(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
            // Empty labels never count as duplicates.
            if (name != null && !"".equals(name))
            {
                if (names.contains(name))
                {
                    duplicates.add(name);
                } 
                else
                {
                    names.add(name);
                }
            }
        }
        
        int dupnum = 1;
        String previousName = null;
        for (Iterator nodeIt = nodes.iterator(); nodeIt.hasNext(); )
        {
            Element node = (Element)nodeIt.next();
            // The parent UI id is passed so that createUiCopy appends this node's segment again,
            // giving the same UI id it has in the tree.
            Element newNode = createUiCopy(node, getParentUiId(getUiId(node)));
            String name = node.elementText(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
            if (null != name)
            {
                if (duplicates.contains(name))
                {
                    if (!name.equals(previousName))
                    {
                        // The counter restarts for each new duplicated label. For example, three
                        // "News" nodes become #1, #2 and #3, and two "Sports" nodes become #1 and
                        // #2.
                        dupnum = 1;
                    }
                    StringBuffer newName = new StringBuffer().append(name);

                    newName.append(" #").append(dupnum++);
                    // Ancestors come in document order, topmost first, e.g. "News #2 -- Home /
                    // Section".
                    List ancestors = node.selectNodes("./ancestor::node");
                    if (!ancestors.isEmpty())
                    {
                        newName.append(" -- ");
                        for (Iterator ancestorIt = ancestors.iterator(); ancestorIt.hasNext(); )
                        {
                            Element ancestor = (Element)ancestorIt.next();
                            newName.append(ancestor.element(ReadOnlyNodeTreeXml.ELEMENT_LABEL).getText());
                            if (ancestorIt.hasNext())
                            {
                                newName.append(" / ");
                            }
                        }
                    }
                    Element label = newNode.element(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
                    if (label == null)
                    {
                        label = newNode.addElement(ReadOnlyNodeTreeXml.ELEMENT_LABEL);
                    }
                    label.setText(newName.toString());
                }
                // Updated for every label, duplicated or not, so a run of equal labels is detected
                // by comparing with the one just before.
                previousName = name;
            }
            subTree.getRootElement().add(newNode);
        }
        return subTree;
    }


    /**
     * Writes the default serialized fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
    
    
    /**
     * Reads the default serialized fields and restores the transient logger.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // The logger is transient and would be null after deserialization without this.
        mLogger = LogFactory.getLog(getClass());
    }
}
