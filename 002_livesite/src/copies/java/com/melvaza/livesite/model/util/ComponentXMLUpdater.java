package com.melvaza.livesite.model.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Transforms component XML based on an updated component XML file
 * 
 */
public class ComponentXMLUpdater
{

    protected final Element             mBaseComponentDOM;
    /**
     * Attribute names that updateAttributes keeps on page elements even when the base lacks them.
     * Changed marks editor-modified datums that updateDatum treats differently.
     */
    protected static final Set          PRESERVED_ATTRIBUTES;
    
    static
    {
        PRESERVED_ATTRIBUTES = new HashSet();
        PRESERVED_ATTRIBUTES.add("Changed");
    }
    /**
     * ComponentXMLUpdater constructor
     * @param baseComponentDOM the base component XML that page component XML is updated from
     */
    public ComponentXMLUpdater(Element baseComponentDOM)
    {
        mBaseComponentDOM = baseComponentDOM;
    }
    

    /**
     * Method to overwrite the entire DOM passed in with the baseComponentDOM, that was
     * set in the constructor. Or synchronize the DOM passed in with the baseComponentDOM.
     */
    public void update(Element pageComponentDOM, boolean overwrite)
    {
        // Overwrite replaces the page element wholesale, including Changed flags and clone groups.
        if (overwrite)
        {
            Dom4jUtils.copyElement(mBaseComponentDOM, pageComponentDOM);
        }
        else
        {
            // First remove any nodes that exist in the PageXML that are no longer in the
            // BaseXML.
            deleteUnusedNodes(pageComponentDOM);
            
            // Then apply any new changes in the base XML over to the page XML.
            updateNodes(pageComponentDOM);
        }
    }

    /**
     * Looks for the node at the given xpath in the PageXML.  If it doesn't exist in the
     * base XML then it deletes the node from the page XML.
     * 
     * @param pageComponentDOM
     * @param xpath
     * @return true if the node exists in both the PageXML and the base XML
     */
    protected boolean checkForDeletedNode(Element pageComponentDOM, String xpath)
    {
        // True only when the path resolves in both documents. False means it was absent from the
        // page, or it was removed. Only the first match of the path is examined.
        Node e = pageComponentDOM.selectSingleNode(xpath);
        if (e != null)
        {
            if (mBaseComponentDOM.selectSingleNode(xpath) == null)
            {
                // If the node only exists in the page xml, then remove it.
                e.detach();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * loops through the controllers specified in parent, Checks for the existence of each
     * controller and its parameters in the base XML.
     * 
     * @param pageComponentDOM
     * @param parent
     */
    protected void checkForDeletedControllers(final Element pageComponentDOM, final String parent)
    {
        // selectNodes returns a snapshot list, so detaching matches inside the loop does not
        // disturb the iteration.
        final List controllers = pageComponentDOM.selectNodes(parent + "/Controller");
        final Iterator it = controllers.iterator();
        while (it.hasNext())
        {
            // Find the matching controller in the base document.
            final Element controller = (Element) it.next();
            checkForDeletedNode(pageComponentDOM, parent + "/Controller[@" + "Name" + "='" + controller.attributeValue("Name", "") + "']");
            final Iterator params = controller.elements("Param").iterator();
            while (params.hasNext())
            {
                final Element param = (Element) params.next();
                checkForDeletedNode(pageComponentDOM, parent + "/Controller[@" + "Name" + "='" + controller.attributeValue("Name", "") + "']/Param[@" + "Name" + "='" + param.attributeValue("Name", "") + "']");
            }
        }
    }

    /**
     * Looks for datums that are in the PageXML but no longer exist in the
     * base XML.  If it doesn't find the datum in the base XML then it deletes the datum from the
     * page XML.
     * 
     * NOTE: This method only checks datums that are not replicatable and have no CloneGroupID, since
     * replicated datums or cloned datums don't correspond to a single base datum to check
     * against.
     * 
     * @param pageComponentDOM
     * @param parent
     */
    protected void checkForDeletedDatums(Element pageComponentDOM, String parent)
    {
        // Loop though all the datums specified in the page document,
        // and check for the matching Datum in the base document.
        List datums = pageComponentDOM.selectNodes(parent + "/Datum[not(@Replicatable='true' or @"+"CloneGroupID"+")]");
        Iterator it = datums.iterator();
        while (it.hasNext())
        {
            // Find the matching datum in the base document.
            Element datum = (Element) it.next();
            checkForDeletedNode(pageComponentDOM, parent + "/Datum[@ID='" + datum.attributeValue("ID", "") + "']");
        }
    }

    /**
     * Looks for groups that are in the PageXML but no longer exist in the
     * base XML.  If it doesn't find the group in the base XML then it deletes the group from the
     * page XML.  The datums of the remaining groups are checked as well.
     * 
     * NOTE: This method only checks groups that are not replicatable and have no CloneGroupID, since
     * replicated groups or cloned groups don't correspond to a single base group to check
     * against.
     * 
     * @param pageComponentDOM
     * @param parent
     */
    protected void checkForDeletedGroups(final Element pageComponentDOM, final String parent)
    {
        // Loop though all the groups specified in the page document, and check
        // for the matching Group in the base document.
        List groups = pageComponentDOM.selectNodes(parent + "/Group[not(@Replicatable='true' or @"+"CloneGroupID"+")]");
        Iterator it = groups.iterator();
        while (it.hasNext())
        {
            // Find the matching group in the base document.
            Element group = (Element) it.next();
            
            String groupID = group.attributeValue("ID", "");
            String xpath = parent + "/Group[@ID='" + groupID + "']";
            // Only Datum children of a surviving group are rechecked; nested groups are not.
            boolean groupStillExists = checkForDeletedNode(pageComponentDOM, xpath); 
            if (groupStillExists) 
            {
                // if the group still exists, make sure all its datums do as well
                checkForDeletedDatums(pageComponentDOM,xpath);
            }
        }
    }

    /**
     * First compare the base document and the page document and delete any nodes from
     * the page document that are no longer in the base document.
     * 
     * @param pageComponentDOM
     */
    protected void deleteUnusedNodes(Element pageComponentDOM)
    {
        // First get the Groups.
        checkForDeletedGroups(pageComponentDOM, ".");
        
        // Then get the Datums.
        checkForDeletedDatums(pageComponentDOM,".");
        
        // Check for deleted External params
        boolean externalExists = checkForDeletedNode(pageComponentDOM, "External");
        // Parameters and Constants are checked only when External survived, since detaching
        // External already removed them.
        if (externalExists)
        {
            // First get the Paramaters.
            boolean paramsExists = checkForDeletedNode(pageComponentDOM, "External/Parameters");
            if (paramsExists)
            {
                checkForDeletedGroups(pageComponentDOM, "External/Parameters");
                checkForDeletedDatums(pageComponentDOM, "External/Parameters");
            }
            
            // Then get the Constants.
            boolean constantsExists = checkForDeletedNode(pageComponentDOM, "External/Constants");
            if (constantsExists)
            {
                checkForDeletedDatums(pageComponentDOM, "External/Constants");
            }
        }
        
        // Now get the controllers.
        boolean controllerExists = checkForDeletedNode(pageComponentDOM,"Controllers");
        if (controllerExists)
        {
            checkForDeletedControllers(pageComponentDOM, "Controllers");
        }
    }

    /**
     * Update the element attributes of the passed in <code>pageNode</code> according to the
     * attributes in the <code>baseNode</code>
     * 
     * NOTE: only remove attributes from the pageXML that are NOT in the preserved attributes list.
     * 
     * @param baseNode
     * @param node
     */
    protected void updateAttributes(Element baseNode, Element node)
    {
        // Remove any attributes from the pageXML that are no longer in the base XML.
        // but leave the 'changed' attribute alone, because it may have been set if this
        // node is the exact same as the base XML
        Set attributesToRemove = new HashSet();
        // Worked example: page {ID, Changed, Foo} and base {ID, Type} give {Changed, ID, Type}.
        // Every non-preserved attribute is dropped, and the base values then win.
        for (int i = 0; i < node.attributeCount(); i++)
        {
            // if the attribute ins't in the base, then it can be removed.
            Attribute oldAttribute = node.attribute(i);
            String attributeName = oldAttribute.getName();
            if (!PRESERVED_ATTRIBUTES.contains(attributeName))
            {
                attributesToRemove.add(attributeName);
            }
        }
        for (Iterator it = attributesToRemove.iterator(); it.hasNext();)
        {
            String attributeName = (String) it.next();
            // dom4j removes an attribute when addAttribute is given a null value. The names are
            // collected first because removing during the indexed loop above would shift the
            // indices and skip attributes.
            node.addAttribute(attributeName, null);
        }
        
        // And then copy the base attributes into the pageNode.
        for (int i = 0; i < baseNode.attributeCount(); i++)
        {
            Attribute newAttribute = baseNode.attribute(i);
            String attributeName = newAttribute.getName();
            String attributeValue = newAttribute.getValue();
            node.addAttribute(attributeName,attributeValue);
        }
    }
    
    
    /**
     * This method will add an element to the PageXML.
     * An External element is simply appended. Otherwise we'll try to insert the element based on
     * the location of it's previous sibling.  If no previous sibling exists in the pageXML and the
     * element is a replicant, we'll insert it after the last member of its replicant group.
     * And if neither case is true, we'll insert it into the beginning of the parent.
     * If the previous element found is an optimized page asset (datum/group), the element is
     * inserted after the first element that follows that clone group, or appended at the end
     * if the clone group runs to the end of the elements.
     * @param parentNode
     * @param baseNode
     */
    @SuppressWarnings("unchecked")
    protected void insertNewElement(final Element parentNode, final Element baseNode)
    {
        // External is appended without any positioning.
        if ("External".equals(baseNode.getName()))
        {
            parentNode.add(baseNode.createCopy());
        }
        else
        {
            Element pagePrevElement = null;
            // dom4j's elements() list is backed by the element, so the adds below change the page
            // DOM directly. Only copies are inserted, so base nodes are never attached to the
            // page.
            List<Element> siblingNodes = baseNode.getParent().elements();
            
            // find the position of baseNode in it's siblings
            int i = siblingNodes.indexOf(baseNode) - 1;
            // Search backwards through the siblings until you find a previous sibling that is also in the
            // pageXML
            while (pagePrevElement == null && i >= 0)
            {
                Element prevElement = siblingNodes.get(i);
                String prevId = prevElement.attributeValue("ID");
                // Walks the base siblings backwards and anchors on the nearest one that also
                // exists in the page, matched by ID.
                pagePrevElement = (Element) parentNode.selectSingleNode("*[@" + "ID" + "='" + prevId + "']");
                i--;
            }
            String baseReplicantId = baseNode.attributeValue("ReplicantSourceID");
            if (pagePrevElement == null && baseReplicantId != null)
            {
                // Fallback anchor: the last page element sharing the base node's
                // ReplicantSourceID, which keeps new replicants at the end of their group.
                List nodes = parentNode.selectNodes("*[@" + "ReplicantSourceID" + "='" + baseReplicantId + "']");
                // if there are replicant siblings, add the element to the end of the locale replicate group.
                if (nodes.size() > 0)
                {
                    pagePrevElement = (Element) nodes.get(nodes.size() - 1);
                }                    
            }
            
            if (pagePrevElement == null)
            {
                // no previous sibling or previous sibling replicants exist in the PageXML, add the new element
                // to the beginning of the parent list
                parentNode.elements().add(0,baseNode.createCopy());
            }
            else
            {
                
                // Is this an optimized node?
                // Look to add it after the end of this clone group (if it exists).
                // otherwise, just append to the group
                int prevIndex = parentNode.elements().indexOf(pagePrevElement);
                Element e = (Element) parentNode.elements().get(prevIndex);
                String cloneGroupId = e.attributeValue("CloneGroupID", ""); 
                // An empty or absent CloneGroupID means the anchor is not optimized, so the copy
                // goes straight after it.
                if (0 != cloneGroupId.length()) // is this an optimized member
                {

                    // Steps forward from the anchor while siblings share its clone group, and
                    // stops on the first non-member. For page [A(cg1), B(cg1), C, D] with anchor
                    // A, it stops at C (index 2) and the copy goes to index 2, before C.
                    do 
                    {
                        prevIndex++;
                        if (prevIndex >= parentNode.elements().size())
                        {
                            // The clone group runs to the last element, so -1 signals "append at
                            // the end".
                            prevIndex = -1;
                            break;
                        }
                        e = (Element) parentNode.elements().get(prevIndex);
                    }
                    // keep running through the element list while we are still in the same clone group
                    while (cloneGroupId.equals(e.attributeValue("CloneGroupID")));
                    
                    if (-1 == prevIndex) // did not find a member below this one from another replication group
                    {
                        // everything up to this point was in my clone group. Just add it to the end
                        parentNode.elements().add(baseNode.createCopy());   
                        return;
                    }
                    // add directly after the clone group
                    parentNode.elements().add(prevIndex,baseNode.createCopy());
                    return;
                }
                
                // add it with just the correct previous item we found above.
                parentNode.elements().add(prevIndex + 1,baseNode.createCopy());
            }
        }
    }
    
    /**
     * Create/Update a leat node with the given parentNode and the names of the base and page leaf elements.
     * 
     * @param parentNode
     * @param baseNode
     * @param nodeName
     */
    protected void updateLeafNode(Element parentNode, Element baseNode, String nodeName)
    {
        Element baseChildNode = baseNode.element(nodeName);
        Element pageChildNode = parentNode.element(nodeName);
        updateLeafNode(parentNode,baseChildNode,pageChildNode);
    }
    
    /**
     * Create/Update a leat node with the given parentNode and the base and page leaf elements.
     * 
     * @param parentNode
     * @param baseChildNode
     * @param pageChildNode
     */
    protected void updateLeafNode(Element parentNode, Element baseChildNode, Element pageChildNode)
    {
        // With no base child the page child is left as it is, even if it exists.
        if (baseChildNode != null)
        {
            if (pageChildNode == null)
            {
                // if the pageXML doesn't have the child element, then create it.
                insertNewElement(parentNode,baseChildNode);
            }
            else
            {
                // If the child element exists in both, then just synchronize the contents.
                if (!Dom4jUtils.compareElements(baseChildNode,pageChildNode))
                {
                    Dom4jUtils.copyElement(baseChildNode,pageChildNode);
                }
            }
        }
    }

    
    /**
     * Update a group from baseDOM to pageDOM. ParentNode is the parent of the pageDOM group.
     * @param parentNode - the parent of the page group to update.
     * @param baseChild - The base group to update from.
     * @param child - The page group to update.
     */
    protected void updateGroup(final Element parentNode, final Element baseChild, final Element child)
    {
        if (baseChild != null)
        {
            if (child == null)
            {
                // if the child element doesn't exist in the pageXML, then create it.
                insertNewElement(parentNode, baseChild);
            }
            else
            {
                // copy any clone group id to the base dom child node
                String cloneGroupId = child.attributeValue("CloneGroupID");
                // apply updates only if this is not an optimized member or the first member of an optimized set.
                if (isOptimized(child.getParent(), cloneGroupId))
                {
                    // the optimized member has already been updated, don't change them now
                    return;
                }
                // Copying the page's CloneGroupID onto the base keeps it through updateAttributes
                // and copyElement, which would otherwise drop it. This writes into the base DOM,
                // so the value stays there for later calls on this instance.
                if (null != cloneGroupId)
                {
                    // set the value in the base DOM so the element will use it.
                    baseChild.addAttribute("CloneGroupID", cloneGroupId);
                }
                
                // If the child element also exists in the pageNode, then copy across the contents.
                if (!Dom4jUtils.compareElements(baseChild,child))
                {
                    // A base element with content is merged recursively. An empty one replaces the
                    // page element outright.
                    if (baseChild.hasContent())
                    {
                        updateAttributes(baseChild,child);
                        updateNodes(baseChild,child);
                    }
                    else
                    {
                        Dom4jUtils.copyElement(baseChild,child);
                    }
                }
            }
        }
        
    }

    
    
    /**
     * Update a node from baseChild to child. ParentNode is the parent of child.
     * The child node is valid for updating if it is non-null
     * @param parentNode - parent of child
     * @param baseChild - the definition used to update the child
     * @param child - the node to update.
     */
    protected void updateNode(final Element parentNode, final Element baseChild,final Element child)
    {
        if (baseChild != null)
        {
            if (child == null)
            {
                // if the child element doesn't exist in the pageXML, then create it.
                insertNewElement(parentNode,baseChild);
            }
            else
            {
                // If the child element also exists in the pageNode, then copy across the contents.
                if (!Dom4jUtils.compareElements(baseChild,child))
                {
                    if (baseChild.hasContent())
                    {
                        updateAttributes(baseChild,child);
                        updateNodes(baseChild,child);
                    }
                    else
                    {
                        Dom4jUtils.copyElement(baseChild,child);
                    }
                }
            }
        }
    }

    /**
     * Replace child node with <tt>elementName<tt> in <tt>node</tt> with
     * the one in <tt>baseNode</tt>
     * @param baseNode source node
     * @param node destination of update
     * @param elementName name of the node to update
     */
    protected void updateNodeAndText(Element baseNode, Element node, String elementName)
    {
        // The base node must contain elementName, since source is used unchecked. A missing target
        // is appended at the end.
        Element source = baseNode.element(elementName);
        Element target = node.element(elementName);
        if (null == target) target = node.addElement(elementName);
        updateAttributes(source, target);
        target.setText(source.getText());
    }

    /**
     * Update a controller from baseDom into pageDom.  ParentNode is the parent
     * of pageDom
     * @param parentNode - parent of pageDom and maybe baseDom.
     * @param baseChild - definition for update
     * @param child - node to update
     */
    protected void updateController(final Element parentNode, final Element baseChild, final Element child)
    {
        if (baseChild != null)
        {
            if (child == null)
            {
                // if the child element doesn't exit in the pageXML, then create it.
                insertNewElement(parentNode,baseChild);
            }
            else
            {
                // If the child element also exists in the pageXML, then update it.
                if (!Dom4jUtils.compareElements(baseChild,child))
                {
                    if (baseChild.hasContent())
                    {
                        updateAttributes(baseChild,child);
                        
                        // Object and Method are replaced by text, while Parameters and Constants
                        // are merged by key.
                        updateNodeAndText(baseChild, child, "Object");
                        updateNodeAndText(baseChild, child, "Method");
                        updateParameters(child,baseChild.element("Parameters"),child.element("Parameters"));
                        updateConstants(child,baseChild.element("Constants"),child.element("Constants"));
                    }
                    else
                    {
                        Dom4jUtils.copyElement(baseChild,child);
                    }
                }

            }
        }
    }

    /**
     * Update the external element of the page DOM
     * @param parentNode - parent of the page External element
     * @param baseChild - the base External definition
     * @param child - the page External element to update
     */
    protected void updateExternal(final Element parentNode, final Element baseChild, final Element child)
    {
        if (baseChild != null)
        {
            if (child == null)
            {
                // if the external element doesn't exit in the pageXML, then create it.
                insertNewElement(parentNode,baseChild);
            }
            else
            {
                // If the external element also exists in the pageXML, then update it.
                if (!Dom4jUtils.compareElements(baseChild,child))
                {
                    if (baseChild.hasContent())
                    {
                        updateAttributes(baseChild,child);
                        updateNodeAndText(baseChild, child, "Object");
                        updateNodeAndText(baseChild, child, "Method");
                        
                        // Prefixes are placed before Parameters and Constants are synced, so the
                        // child count seen by updatePrefix excludes any Parameters or Constants
                        // added by those two calls.
                        updatePrefix(parentNode, baseChild, child);
                        
                        updateParameters(child,baseChild.element("Parameters"),child.element("Parameters"));
                        updateConstants(child,baseChild.element("Constants"),child.element("Constants"));
                    }
                    else
                    {
                        Dom4jUtils.copyElement(baseChild,child);
                    }
                }
            }
        }
    }
    
    /**
     * Replace the prefixes of the destination with those of the base.  The prefixes are
     * inserted at a position depending on the number of remaining children.
     * @param parentNode - destination parent
     * @param baseNode - source node
     * @param node - destination node
     */
    protected void updatePrefix(final Element parentNode, final Element baseNode, Element node)
    {
        // Find all prefixes in the pageXML and delete them.
        for (Iterator i = node.elementIterator("Prefix"); i.hasNext();)
        {
            node.remove((Element) i.next());
        }
        List children = node.elements();
        // Now add all the base XML prefixes into the pageXML just after the required
        // XML.
        int idx = 0;
        // The index depends only on the child count left after prefixes are removed: 3 children
        // give 1, 4 give 2, and anything else gives 0.
        if (children.size() == 3)
        {
            idx = 1;
        }
        else if (children.size() == 4)
        {
            idx = 2;
        }
        for (Iterator i = baseNode.elementIterator("Prefix"); i.hasNext();)
        {
            Element e = (Element) i.next();
            children.add(idx++, e.createCopy());
        }
    }

    /**
     * Delete all page elements that match the clone group id passed in. 
     * @param parentNode The component element containing all of the optimized assets to be
     *                   deleted.
     * @param cloneGroupId an id shared by the group elements to be deleted.
     */
    protected void deleteOptimizedSet(Element parentNode, String cloneGroupId)
    {
        // Find and remove all optimized elements
        for (Iterator i = parentNode.elements().iterator(); i.hasNext();)
        {
            Element e = (Element) i.next();
            // With a null cloneGroupId nothing matches, so nothing is detached.
            if (StringUtils.defaultString(e.attributeValue("CloneGroupID")).equals(cloneGroupId))
            {
                e.detach();
            }
        }
    }
    
    /**
     * Returns whether there is more than one asset in a group.
     * 
     * @param parentNode The component element containing all of the optimized assets to be checked.
     * @param cloneGroupId The id for the element being checked.
     */
    protected boolean isOptimized(Element parentNode, String cloneGroupId)
    {
        // Returns true as soon as a second member is seen; a single member is not optimized. A
        // null id never matches because defaultString turns absent values into "".
        int found = 0;
        for (Iterator i = parentNode.elements().iterator(); i.hasNext();)
        {
            Element e = (Element) i.next();
            if (StringUtils.defaultString(e.attributeValue("CloneGroupID")).equals(cloneGroupId))
            {
                if (++found > 1)
                {
                    return true;
                }
            }
        }
        return false;
        
    }
    
    /**
     * Update or create a deatum in page DOM.
     * @param parentNode - the parent node to the destination child node
     * @param baseChild - the source child node
     * @param child - the destination child node
     */
    protected void updateDatum(final Element parentNode, final Element baseChild, final Element child)
    {
        if (baseChild != null)
        {
            if (child == null)
            {
                // if the child element doesn't exit in the pageXML, then create it.
                insertNewElement(parentNode,baseChild);
            }
            else
            {
                // copy any clone group id to the base dom child node
                String cloneGroupId = child.attributeValue("CloneGroupID");
                // apply updates only if this is not an optimized member or the first member of an optimized set.
                if (isOptimized(child.getParent(), cloneGroupId))
                {
                    // don't change optimized members
                    return;
                }
                if (null != cloneGroupId)
                {
                    // copy the value from the page DOM to the base DOM so the element will use it 
                    baseChild.addAttribute("CloneGroupID", cloneGroupId);
                }
                
                // copy any short name to the base dom child node
                String shortName = child.attributeValue("ShortName");
                // ShortName is carried over to the base for the same reason as CloneGroupID, so
                // the copy or attribute merge keeps the page value.
                if (null != shortName)
                {
                    baseChild.addAttribute("ShortName", shortName);
                }
                
                // if the datum is not marked as changed
                if (!Boolean.valueOf(child.attributeValue("Changed")))
                {
                    // if it didn't change then copy the contents of the base dom!
                    if (!Dom4jUtils.compareElements(baseChild, child))
                    {
                        Dom4jUtils.copyElement(baseChild, child);
                    }
                }
                else  // it was changed by the editor!
                {
                    String baseType = baseChild.attributeValue("Type");
                    // A page datum without a Type reads as "", so it never equals a non-null base
                    // type.
                    String type = child.attributeValue("Type", ""); 
                    
                    // if the type didn't change, then copy across the attributes
                    if (baseType!=null && baseType.equals(type))
                    {
                        // Same type, editor-changed datum: attributes are merged (keeping Changed)
                        // and only these four children are synced from the base. Other children
                        // keep the editor's content.
                        updateAttributes(baseChild,child);
                        updateLeafNode(child,baseChild,"External");
                        updateLeafNode(child,baseChild,"DatumParameter");
                        updateLeafNode(child,baseChild,"ContentTypes");
                        updateLeafNode(child,baseChild,"ActionParameters");
                    }
                    else
                    {
                        // remove the other elements of this clone group, then copy the base datum.
                        child.addAttribute("CloneGroupID", null);
                        deleteOptimizedSet(child.getParent(), cloneGroupId);
                        child.addAttribute("CloneGroupID", cloneGroupId);
                        Dom4jUtils.copyElement(baseChild, child);
                    }
                }
            }
        }
    }

    
    /**
     * Take the nodes from the base dom and make sure that they are truly in the destination DOM.  
     * @param baseParent - the parent of <code>parent</code> to take the list of child node definitions
     * @param parent - the parent to cause to include the child definitions
     */
    @SuppressWarnings("unchecked")
    protected void updateNodes(final Element baseParent,final Element parent)
    {
        // Missing either side is a no-op. Page-only elements are left alone here, because
        // deleteUnusedNodes handles them.
        if ((null == baseParent) || (null == parent)) return;
        
        for (final Iterator itNode = baseParent.elementIterator(); itNode.hasNext();)
        {
            final Element baseChild = (Element) itNode.next();
            final String childName = baseChild.getName();
            
            if ("Group".equals(childName))
            {
                String id = baseChild.attributeValue("ID", "");
                // Each element kind has its own match key: Group and Datum by ID, Controller and
                // Param by Name, Prefix by Object, Method and Scope, and the others by Object and
                // Method. An absent key attribute matches "".
                Element group = (Element) parent.selectSingleNode("Group[@" + "ID" + "='" + id + "']");
                updateGroup(parent, baseChild, group);
            }
            else if ("Datum".equals(childName))
            {
                String id = baseChild.attributeValue("ID", "");
                Element datum = (Element) parent.selectSingleNode("Datum[@" + "ID" + "='" + id + "']");
                updateDatum(parent, baseChild, datum);
            }
            else if ("Controller".equals(childName))
            {
                String name = baseChild.attributeValue("Name", "");
                Element controller = (Element) parent.selectSingleNode("Controller[@" + "Name" + "='" + name + "']");
                updateController(parent, baseChild, controller);
            }
            else if ("Param".equals(childName))
            {
                String name = baseChild.attributeValue("Name", "");
                 Element controller = (Element) parent.selectSingleNode("Param[@" + "Name" + "='" + name + "']");
                updateNode(parent, baseChild, controller);
            }
            
            else if ("External".equals(childName))
            {
                Element external = (Element) parent.selectSingleNode("External");
                updateExternal(parent, baseChild, external);
            }
            else if ("Prefix".equals(childName))
            {
                String object = baseChild.attributeValue("Object", "");
                String method = baseChild.attributeValue("Method", "");
                String scope = baseChild.attributeValue("Scope", "");
                Element prefix = (Element) parent.selectSingleNode("Prefix[@" + "Object" + "='" + object + "' and @" + "Method" + "='" + method + "' and @" + "Scope" + "='" + scope + "']");
                updateNode(parent, baseChild, prefix);
            }
            else if ("PropertyPrefix".equals(childName))
            {
                String object = baseChild.attributeValue("Object", "");
                String method = baseChild.attributeValue("Method", "");
                Element propertyPrefix = (Element) parent.selectSingleNode("PropertyPrefix[@" + "Object" + "='" + object + "' and @" + "Method" + "='" + method + "']");
                updateNode(parent, baseChild, propertyPrefix);
            }
            else if ("Generator".equals(childName))
            {
                String object = baseChild.attributeValue("Object", "");
                String method = baseChild.attributeValue("Method", "");
                Element generator = (Element) parent.selectSingleNode("Generator[@" + "Object" + "='" + object + "' and @" + "Method" + "='" + method + "']");
                updateNode(parent, baseChild, generator);
            }
            else if ("AjaxOutput".equals(childName))
            {
                String object = baseChild.attributeValue("Object", "");
                String method = baseChild.attributeValue("Method", "");
                Element generator = (Element) parent.selectSingleNode("AjaxOutput[@" + "Object" + "='" + object + "' and @" + "Method" + "='" + method + "']");
                updateNode(parent, baseChild, generator);
            }
            else
            {
                // If we don't know this node, we'll simply update it. 
                Element child = parent.element(childName);
                // Unknown names match the first page child with the same name.
                updateNode(parent,baseChild,child);
            }
        }
    }

    /**
     * Update all children of pageComponentDOM, by bringing across the
     * specific changes as necessary to the page component XML.
     * @param pageComponentDOM
     */
    protected void updateNodes(Element pageComponentDOM)
    {
        // Now apply any new changes in the base XML over to the page XML.
        updateNodes(mBaseComponentDOM, pageComponentDOM);
    }

    /**
     * Update the parameters leaf element, copying across the params from the base XML to the
     * pageParent parameters
     * @param parentNode
     * @param baseNode
     * @param node
     */
    protected void updateParameters(final Element parentNode, final Element baseNode, final Element node)
    {
        // parentNode is the page Controller or External that a new element is added under.
        if (baseNode != null)
        {
            if (node == null)
            {
                // If the parameters element is new in the pageXML file, then add it in
                // manually.
                insertNewElement(parentNode, baseNode);
            }
            else
            {
                // The parameters element already existed in the pageXML file.
                updateNodes(baseNode, node);
            }
        }
    }

    /**
     * Update the constants leaf element, copying across the constants from the base XML to the
     * pageParent constants
     */
    protected void updateConstants(final Element parentNode, final Element baseNode, final Element node)
    {
        if (baseNode != null)
        {
            if (node == null)
            {
                // If the constants element is new in the pageXML file, then add it in
                // manually.
                insertNewElement(parentNode, baseNode);
            }
            else
            {
                // The constants element already existed in the pageXML file.
                updateNodes(baseNode, node);
            }
        }
    }
}
