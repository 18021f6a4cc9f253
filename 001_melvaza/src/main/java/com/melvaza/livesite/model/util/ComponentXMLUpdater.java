package com.melvaza.livesite.model.util;

import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This class is wrapper for features related to updating component dom.
 *
 */
public class ComponentXMLUpdater
{
	protected final Element mBaseComponentDOM;
    final protected Log logger = LogFactory.getLog(getClass());

	/**
	 * Attribute names that updateAttributes leaves on the page node during its removal pass.
	 */
	protected static final Set PRESERVED_ATTRIBUTES = new HashSet();
	static
	{
		PRESERVED_ATTRIBUTES.add("Changed");
		PRESERVED_ATTRIBUTES.add("ID");
	}

/**
 * Initiates basic component structure.
 *
 * @param baseComponentDOM reference to base component dom
 */
	public ComponentXMLUpdater(Element baseComponentDOM)
	{
		mBaseComponentDOM = baseComponentDOM;
    }

/**
 * Updates page component componentDOM
 *
 * @param pageComponentDOM updated element reference
 * @param overwrite if the base structure should overwrite the existing one.
 */
	public void update(Element pageComponentDOM, boolean overwrite, boolean isLocalized)
	{
		// Overwrite replaces the page component with the base structure. Otherwise, page nodes
		// absent from the base are pruned first, and then base nodes are merged in, keeping
		// page-side changes where the rules allow.
		if(overwrite) // overwrite base component structure and return
		{
			Dom4jUtils.copyElement(mBaseComponentDOM, pageComponentDOM);
		}
		else // delete and update element structure if needed (we need to save changed parts only)
		{
			deleteUnusedNodes(pageComponentDOM);
			updateNodes(pageComponentDOM, isLocalized);
		}
    }

	protected boolean checkForDeletedNode(Element pageComponentDOM, String xpath)
	{
		Node e = pageComponentDOM.selectSingleNode(xpath);
		return checkDeletedNodeToDetach(e, xpath);
	}

	/**
	 * Detaches the page node when the same XPath finds nothing in the base DOM. Returns true only
	 * when the node exists in both. It returns false both when detached and when absent, so
	 * callers skip descending either way.
	 */
	protected boolean checkDeletedNodeToDetach(Node e, String xpath)
	{
		if(e != null)
		{
			if(mBaseComponentDOM.selectSingleNode(xpath) == null)
			{
				e.detach();

				return false;
			}
			else
			{
				return true;
			}
		}

		return false;
	}

	protected void checkForDeletedControllers(Element pageComponentDOM, String parent)
	{
		List controllers = pageComponentDOM.selectNodes(parent + "/Controller");

		for(Iterator it = controllers.iterator(); it.hasNext(); )
		{
			Element controller = (Element)it.next();
			// Once the controller itself is detached, the Param checks below find nothing in the
			// page DOM and do nothing. Each Param of a controller is checked by its Name.
			checkForDeletedNode(pageComponentDOM, parent + "/Controller[@" + "Name" + "='" + controller.attributeValue("Name", "") + "']");
			for(Iterator p = controller.elements("Param").iterator(); p.hasNext(); )
			{
				Element param = (Element)p.next();
				checkForDeletedNode(pageComponentDOM, parent + "/Controller[@" + "Name" + "='" + controller.attributeValue("Name", "") + "']/Param[@" + "Name" + "='" + param.attributeValue("Name", "") + "']");
			}
		}
	}

	protected void checkForDeletedReplicantDatums(Element pageComponentDOM, String parent, String baseGroupXpath)
	{
		List datums = pageComponentDOM.selectNodes(parent + "/Datum");

		for(Iterator it = datums.iterator(); it.hasNext(); )
		{
			Element datum = (Element)it.next();
			String datumId = datum.attributeValue("ID", "");
			// Example: "Url-2" in page group "Links-2" is checked against base path
			// "./Group[@ID='Links']/Datum[@ID='Url']". IDs without a numeric last part are not
			// checked here.
			String[] datumIdParts = datumId.split("-");
			String replicantId = datumIdParts[datumIdParts.length-1];

			// If the datum ID has been split into 2 or more parts and the last part is numeric then this datum could
			// be a replicant datum
			if(datumIdParts != null && datumIdParts.length > 1 && StringUtils.isNumeric(replicantId))
			{
				// grab the "non-replicant" part of this datum's ID
				datumId = datumId.substring(0, datumId.lastIndexOf("-"));
				String xpath = baseGroupXpath + "/Datum[@ID='" + datumId + "']";
				checkDeletedNodeToDetach(datum, xpath);
			}
		}
	}

	protected void checkForDeletedDatums(Element pageComponentDOM, String parent)
	{
		List datums = pageComponentDOM.selectNodes(parent + "/Datum");

		for(Iterator it = datums.iterator(); it.hasNext(); )
		{
			Element datum = (Element)it.next();

			checkForDeletedNode(pageComponentDOM, parent + "/Datum[@ID='" + datum.attributeValue("ID", "") + "']");
		}
	}

	protected void checkForDeletedGroups(Element pageComponentDOM, String parent)
	{
		List groups = pageComponentDOM.selectNodes(parent + "/Group");

		for(Iterator it = groups.iterator(); it.hasNext(); )
		{
			Element group = (Element)it.next();
			String groupID = group.attributeValue("ID", "");
			// "Links-2" is checked against base group "Links" at the same parent path. Only Datum
			// children are pruned below a group; nested groups are not visited.
			String[] groupIdParts = groupID.split("-");
			boolean groupStillExists = false;
			String replicantId = groupIdParts[groupIdParts.length-1];
			String xpath = "";

			// If the group ID has been split into 2 or more parts and the last part is numeric then this group could
			// be a replicant group
			if(groupIdParts != null && groupIdParts.length > 1 && StringUtils.isNumeric(replicantId))
			{
				// grab the "non-replicant" part of this group's ID
				String baseGroupID = groupID.substring(0, groupID.lastIndexOf("-"));
				String baseGroupXpath = parent + "/Group[@ID='" + baseGroupID + "']";
				// Determine if the group that this replicant group is ultimately derived from on the
				// page has been deleted
				groupStillExists = checkDeletedNodeToDetach(group, baseGroupXpath);
				if(groupStillExists)
				{
					// If it hasn't been deleted then we need to look for deletions of datums inside of this
					// replicant group
					xpath = parent + "/Group[@ID='" + groupID + "']";
					checkForDeletedReplicantDatums(pageComponentDOM, xpath, baseGroupXpath);
				}
			}
			else // Not a replicant group
			{
				xpath = parent + "/Group[@ID='" + groupID + "']";
				groupStillExists = checkForDeletedNode(pageComponentDOM, xpath);
				if(groupStillExists)
				{
    				checkForDeletedDatums(pageComponentDOM, xpath);
				}
			}
		}
	}

	protected void deleteUnusedNodes(Element pageComponentDOM)
	{
		// Relative paths are evaluated against both roots, so page and base must share the same
		// layout. A parent is checked before its children, and children are skipped once the
		// parent is gone.
		checkForDeletedGroups(pageComponentDOM, ".");
		checkForDeletedDatums(pageComponentDOM, ".");

		boolean externalExists = checkForDeletedNode(pageComponentDOM, "External");
		if(externalExists)
		{
			boolean paramsExists = checkForDeletedNode(pageComponentDOM, "External/Parameters");
			if(paramsExists)
			{
				checkForDeletedGroups(pageComponentDOM, "External/Parameters");
				checkForDeletedDatums(pageComponentDOM, "External/Parameters");
			}

			boolean constantsExists = checkForDeletedNode(pageComponentDOM, "External/Constants");
			if(constantsExists)
			{
				checkForDeletedDatums(pageComponentDOM, "External/Constants");
			}
		}

		boolean controllerExists = checkForDeletedNode(pageComponentDOM, "Controllers");
		if(controllerExists)
		{
			checkForDeletedControllers(pageComponentDOM, "Controllers");
		}
	}

	protected void updateAttributes(Element baseNode, Element node)
	{
		// first remove all attributes from original node (but not from preserve list)
		Set attributesToRemove = new HashSet();

		for(int i = 0; i < node.attributeCount(); i ++)
		{
			Attribute oldAttribute = node.attribute(i);
			String attributeName = oldAttribute.getName();
			if(!PRESERVED_ATTRIBUTES.contains(attributeName))
			{
				attributesToRemove.add(attributeName);
			}
		}

		for(Iterator it = attributesToRemove.iterator(); it.hasNext(); )
		{
			String attributeName = (String)it.next();
			// In dom4j, adding an attribute with a null value removes it. Names are collected
			// first because removing while looping by index would shift the indices and skip
			// attributes.
			node.addAttribute(attributeName, null);
		}

		// copy all attributes from source node (except ID) to node without changing original attribute order
		for(int i = 0; i < baseNode.attributeCount(); i ++)
		{
			Attribute newAttribute = baseNode.attribute(i);

			// Only ID is skipped. If the base node carries "Changed", that value still replaces
			// the page's value even though it survived the removal pass.
			if(!newAttribute.getName().equals("ID")) // ID attribute is preserved
			{
				String attributeName = newAttribute.getName();
				String attributeValue = newAttribute.getValue();

				node.addAttribute(attributeName, attributeValue);
            }
        }
    }
	
	/**
	 * Method for insert of element that doesn't exists yet on element. New element is placed before element
	 * on element and after element on element with same id
	 * <br>
	 * This introduces potential to have id's with index suffix.
	 *
	 * @param pPageElement			parent element (target of insert)
	 * @param pPageComponentElement inserted element on element
	 */
	protected void insertNewElement(final Element pPageElement, final Element pPageComponentElement)
	{
		// External is added at the end, with no ID-based positioning.
		if("External".equals(pPageComponentElement.getName())) // 'External' element is 'outside' any ID namespace
		{
			pPageElement.add(pPageComponentElement.createCopy());
		}
		else
		{
			// element on element storing new element that will placed after it.
			Element pagePrevElement = null;

			// 1.    search for previous element with same id on target and
			// 2.1   remember it, if we have previous element with same id (that means we inserted it before)
			List siblingNodes = pPageComponentElement.getParent().elements();
            String[] pageElementId = null;
            int pageElementIdSuffix = -1;

            // Walks back through the base siblings that precede the new element until one is found
            // on the page. The new copy is placed after that one.
            for(int i = siblingNodes.indexOf(pPageComponentElement) - 1; pagePrevElement == null && i >= 0; i --) // we are looking for element with ID and correct order
            {
                Element prevElement = (Element)siblingNodes.get(i);
                String prevId = prevElement.attributeValue("ID");

                // first try to search for element that has same id + index.
                pageElementId = pPageElement.attributeValue("ID", "").split("-");

                if(pageElementId != null && pageElementId.length > 1) // we have an id suffix
                {
                    try
                    {
                        // grab the (possible) id's pos suffix
                        pageElementIdSuffix = Integer.valueOf(pageElementId[pageElementId.length-1]);
                        pagePrevElement = (Element)pPageElement.selectSingleNode("*[@ID='"+prevId+"-"+pageElementIdSuffix+"']");
                    }
                    catch(NumberFormatException nfe) // last 'part' of id was not a number, that means we have an id (no suffix)
                    {
                        pagePrevElement = (Element)pPageElement.selectSingleNode("*[@ID='"+prevId+"']");
                    }
                }
                else // id has no suffix
                {
                    pagePrevElement = (Element)pPageElement.selectSingleNode("*[@ID='"+prevId+"']");
                }
            }

            // 2.2   search for last element with same replicant source id, if we have a replicant element
            String baseReplicantId = pPageComponentElement.attributeValue("ReplicantSourceID");// when this attribute is present
            // No preceding sibling was found. A replicant goes after the last page element sharing
            // its ReplicantSourceID.
            if(pagePrevElement == null && baseReplicantId != null)
            {
                List nodes = pPageElement.selectNodes("*[@ReplicantSourceID='"+baseReplicantId+"']");
                if(nodes.size() > 0)
                {
                    pagePrevElement = (Element)nodes.get(nodes.size()-1);
                }
            }

            if(pagePrevElement == null) // we didn't find the element that precedes inserted one
            {
                // dom4j's elements() list is live, so inserting into it places the copy as the
                // first child. createCopy leaves the base element in the base DOM.
                pPageElement.elements().add(0, pPageComponentElement.createCopy());
            }
            else // we found previous element - look for its position and add after that
            {
                int prevIndex = pPageElement.elements().indexOf(pagePrevElement);
                Element e = pPageElement.elements().get(prevIndex);

                String cloneGroupId = e.attributeValue("CloneGroupID", "");
                // The found element belongs to a clone set. The scan moves past every following
                // sibling with the same CloneGroupID. prevIndex ends at the first sibling outside
                // the set, or -1 when the set runs to the end.
                if(0 != cloneGroupId.length())
                {
                    // skip this cluster, position insert after end of cluster
                    // or before next External or at end of file
                    do
                    {
                        prevIndex += 1;
                        if(prevIndex >= pPageElement.elements().size())
                        {
                            prevIndex = -1;
                            break;
                        }
                        e = pPageElement.elements().get(prevIndex);
                    }
                    while(cloneGroupId.equals(e.attributeValue("CloneGroupID")));

                    if(-1 == prevIndex)
                    {
                        pPageElement.elements().add(pPageComponentElement.createCopy());
                    }
                    else if("External".equals(e.getName()))
                    {
                        pPageElement.elements().add(prevIndex, pPageComponentElement.createCopy());
                    }
                    else
                    {
                        pPageElement.elements().add(prevIndex, pPageComponentElement.createCopy());
                    }
                }
                else
                {
                    Element baseNodeCopy = pPageComponentElement.createCopy();
                    // copy the suffix number of the parent to keep in sync
                    if(pageElementId != null && pageElementId.length > 1 && pageElementIdSuffix >= 0)
                    {
                        String baseNewNodeId = baseNodeCopy.attributeValue("ID", "");
                        baseNodeCopy.setAttributeValue("ID", baseNewNodeId + "-" + pageElementIdSuffix);
                    }

                    pPageElement.elements().add(prevIndex+1, baseNodeCopy);
                }
            }
        }
    }

	protected void updateLeafNode(Element parentNode, Element baseNode, Element node)
    {
		if(baseNode != null)
		{
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else if(!Dom4jUtils.compareElements(baseNode, node))
			{
				Dom4jUtils.copyElement(baseNode, node);
			}
		}
	}

	protected void updateLeafNode(Element parentNode, Element baseNode, String nodeName)
	{
		// Only the first child of this name on each side is compared.
		Element baseChildNode = baseNode.element(nodeName);
		Element pageChildNode = parentNode.element(nodeName);
		updateLeafNode(parentNode, baseChildNode, pageChildNode);
	}

	protected void updateGroup(Element parentNode, Element baseGroup, Element pageGroup)
	{
		if(baseGroup != null)
		{
			baseGroup.attributeValue("ID", "");
            
            if(pageGroup == null)
            {
                insertNewElement(parentNode, baseGroup);
            }
            else
            {
                String cloneGroupId = pageGroup.attributeValue("CloneGroupID");
                if(isOptimized(pageGroup.getParent() , cloneGroupId))
                {
                    return;
                }

                // Carried onto the base group so the comparison below ignores it. This writes to
                // the base DOM.
                if(null != cloneGroupId)
                {
                    baseGroup.addAttribute("CloneGroupID", cloneGroupId);
                }
                    
                if(!Dom4jUtils.compareElements(baseGroup, pageGroup))
                {
                    // A base group with content is merged recursively. An empty one replaces the
                    // page group outright.
                    if(baseGroup.hasContent())
                    {
                        updateAttributes(baseGroup, pageGroup);
                        updateNodes(baseGroup, pageGroup, false);
                    }
                    else
                    {
                        Dom4jUtils.copyElement(baseGroup, pageGroup);
                    }
                }
            }
        }
	}

	protected void updateNode(Element parentNode, Element baseNode, Element node)
	{
		if(baseNode != null)
		{
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else if(!Dom4jUtils.compareElements(baseNode, node))
			{
				// A base node with content is merged recursively. An empty one is copied over the
				// page node outright.
				if(baseNode.hasContent())
				{
					updateAttributes(baseNode, node);
					updateNodes(baseNode, node, false);
				}
				else
				{
					Dom4jUtils.copyElement(baseNode, node);
				}
			}
		}
	}

	protected void updateNodeAndText(Element baseNode, Element node, String elementName)
	{
		// Expects baseNode to have an elementName child. The page child is created when missing,
		// and its text always takes the base text.
		Element source = baseNode.element(elementName);
		Element target = node.element(elementName);

		if(null == target)
		{
			target = node.addElement(elementName);
		}

		updateAttributes(source, target);
		target.setText(source.getText());
	}

	protected void updateController(Element parentNode, Element baseNode, Element node, boolean isLocalized)
	{
		if(baseNode != null)
		{
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else if(!Dom4jUtils.compareElements(baseNode, node))
			{
				if(baseNode.hasContent())
				{
					updateAttributes(baseNode, node);
					updateNodeAndText(baseNode, node, "Object");
					updateNodeAndText(baseNode, node, "Method");
					// Parameters and Constants are merged rather than copied, so page-side datums
					// inside them follow the datum rules.
					updateParameters(node, baseNode.element("Parameters"), node.element("Parameters"), isLocalized);
					updateConstants(node, baseNode.element("Constants"), node.element("Constants"), isLocalized);
				}
				else
				{
					Dom4jUtils.copyElement(baseNode, node);
				}
			}
		}
	}

	protected void updateExternal(Element parentNode, Element baseNode, Element node, boolean isLocalized)
	{
		if(baseNode != null)
		{
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else if(!Dom4jUtils.compareElements(baseNode, node))
			{
				if(baseNode.hasContent())
				{
					updateAttributes(baseNode, node);
					updateNodeAndText(baseNode, node, "Object");
					updateNodeAndText(baseNode, node, "Method");
					// External also has its Prefix elements rebuilt from the base before
					// parameters are merged.
					updatePrefix(parentNode, baseNode, node);
					updateParameters(node, baseNode.element("Parameters"), node.element("Parameters"), isLocalized);
					updateConstants(node, baseNode.element("Constants"), node.element("Constants"), isLocalized);
				}
				else
				{
					Dom4jUtils.copyElement(baseNode, node);
				}
			}
		}
	}

	protected void updatePrefix(Element parentNode, Element baseNode, Element node)
	{
		for(Iterator i = node.elementIterator("Prefix"); i.hasNext(); )
		{
			node.remove((Element)i.next());
		}
		List children = (List)node.elements();
		int idx = 0;
		// After the old Prefix elements are removed, new ones go at index 1 when 3 children
		// remain, 2 when 4 remain, otherwise 0. Each copy is added after the previous one, so
		// base prefixes A, B keep their order.
		if (children.size() == 3) idx = 1;
		else if (children.size() == 4) idx = 2;
		for(Iterator i = baseNode.elementIterator("Prefix"); i.hasNext(); )
		{
			Element e = (Element)i.next();
			children.add(idx++, e.createCopy());
		}
	}

	protected void deleteOptimizedSet(Element parentNode, String cloneGroupId)
	{
		for(Element e : parentNode.elements())
		{
			if(StringUtils.defaultString(e.attributeValue("CloneGroupID")).equals(cloneGroupId))
			{
				e.detach();
			}
		}
	}
	
	/**
	 * Returns true when more than one sibling shares the CloneGroupID and is not marked
	 * Replicatable. A null cloneGroupId never matches, so it is never optimized.
	 */
	protected boolean isOptimized(Element parentNode, String cloneGroupId)
	{
		int found = 0;
		for(Element e : parentNode.elements())
		{
			if(StringUtils.defaultString(e.attributeValue("CloneGroupID")).equals(cloneGroupId) &&
					!e.attributeValue("Replicatable", "").equals("true"))
			{
				if(++found > 1)
				{
					return true;
				}
			}
		}
		return false;
	}

	protected void updateDatum(Element parentNode, Element baseDatum, Element pageDatum)
	{
		if(baseDatum != null)
		{
			// If this datum element is a copy of another,
            // then if the optimized sets match, the pageDatum's 
            // id and cloneId maintained, otherwise the 
            // optimized set is found and removed.
			if(pageDatum == null)
			{
				insertNewElement(parentNode, baseDatum);
			}
			else
			{
				String cloneGroupId = pageDatum.attributeValue("CloneGroupID");

				// An optimized clone set on the page is left entirely untouched.
				if(isOptimized(pageDatum.getParent() , cloneGroupId))
				{
					return;
                }
    
				// Continue with the update.
				if(null != cloneGroupId)
				{
					// The page's CloneGroupID and ShortName are copied onto the base datum so they
					// don't count as differences in the comparison. This changes the base DOM, and
					// the change persists for later updates.
					baseDatum.addAttribute("CloneGroupID", cloneGroupId);
				}
            
				String shortName = pageDatum.attributeValue("ShortName");
				if(null != shortName)
				{
					baseDatum.addAttribute("ShortName", shortName);
				}

				// A datum without Changed="true" is replaced wholesale by the base version.
				if(!Boolean.valueOf(pageDatum.attributeValue("Changed")))
				{
					if(!Dom4jUtils.compareElements(baseDatum, pageDatum))
					{
						String pageDatumId = pageDatum.attributeValue("ID");
						Dom4jUtils.copyElement(baseDatum, pageDatum);
						// copyElement may overwrite the page datum's ID with the base ID. The
						// saved page ID is removed and re-added so the datum keeps its own ID,
						// including any replicant suffix such as "Url-2". The re-added ID ends up
						// as the last attribute.
						pageDatum.addAttribute("ID", null);
						pageDatum.addAttribute("ID", pageDatumId);
					}
				}
				else
				{
					String baseType = baseDatum.attributeValue("Type");
					String type = pageDatum.attributeValue("Type", "");

					// Same Type: attributes are refreshed, and only these four children are
					// resynced. Any other page content under the datum is kept.
					if(baseType != null && baseType.equals(type))
					{
						updateAttributes(baseDatum, pageDatum);

						updateLeafNode(pageDatum, baseDatum, "External");
						updateLeafNode(pageDatum, baseDatum, "DatumParameter");
						updateLeafNode(pageDatum, baseDatum, "ContentTypes");
						updateLeafNode(pageDatum, baseDatum, "ActionParameters");
					}
					else
					{
						// Type changed: every other sibling sharing the CloneGroupID is detached, or
						// none when it is null, before the base datum is copied in.
						pageDatum.addAttribute("CloneGroupID", null);
						deleteOptimizedSet(pageDatum.getParent(), cloneGroupId);
						pageDatum.addAttribute("CloneGroupID", cloneGroupId);
						Dom4jUtils.copyElement(baseDatum, pageDatum);
					}
				}
            }
		}
	}

	protected void deleteDatum(Element parentCp, Element baseDatum)
	{
		if(baseDatum != null)
		{
			String id = baseDatum.attributeValue("ID", "");
			if(logger.isDebugEnabled()) logger.debug("deleteDatum:: DATUM:::" + id);
			// Removes the first Datum whose ID starts with the base ID. As a prefix match, "Url"
			// also matches "UrlText".
			Element deleteElement = (Element)parentCp.selectSingleNode("Datum" + "[starts-with(@ID,'"+id+"')]");
			parentCp.remove(deleteElement);
		}
	}

	/**
	 * Walks the base children and merges each into the page child found by its key. Group and
	 * Datum match by ID or ID plus replicant suffix. Controller and Param match by Name. Prefix
	 * matches by Object, Method and Scope. PropertyPrefix, Generator and AjaxOutput match by
	 * Object and Method. Any other element matches the first child with the same name. Does
	 * nothing when either parent is null.
	 */
	protected void updateNodes(Element baseParent, Element parent, boolean isLocalized)
	{
		if ((null != baseParent) && (null != parent))
		{
			for(Iterator itNode = baseParent.elementIterator(); itNode.hasNext(); )
			{
				Element baseChild = (Element)itNode.next();
				String childName = baseChild.getName();

                // for the new optimized mode.
                if("Group".equals(childName)) // several periods - replicants
                {
    				String id = baseChild.attributeValue("ID", "");
    				if(logger.isDebugEnabled()) logger.debug("updateNodes:: GROUP:::" + id);
    				List<Node> groups = parent.selectNodes( "Group" + "[@" + "Replicatable" +
                            "='"+ "true" + "' and (starts-with(@" + "ID" + ",'" + id + "-') or @" + "ID" + "='" + id + "')]");
    
    				if(!groups.isEmpty())
    				{
    					// Matches the base ID followed by "-" and digits only. This filters out
    					// IDs that only share the prefix.
    					String regex = id + "-" + "\\d*";
    					Pattern.compile( regex );
    					if(logger.isDebugEnabled()) logger.debug("updateNodes:: GROUP:::groups.size::" + groups.size());
    					for(Node group : groups)
    					{
    						String groupId = ((Element)group).attributeValue("ID", "");
    						if(Pattern.matches(regex, groupId) || id.equals(groupId))
    						{
    							updateGroup(parent, baseChild, (Element)group);
    						}
    					}
    				}
    				else // only one - non-replicant
    				{
    					// No replicatable copies exist, so only a group with exactly the base ID
    					// is merged. When none is found, updateGroup inserts it.
    					Element group = (Element)parent.selectSingleNode("Group" + "[@" + "ID" + "='" + id + "']");
    					updateGroup(parent, baseChild, group);
    				}
                }
                else if("Datum".equals(childName))
                {
    				String id = baseChild.attributeValue("ID", "");
    				String datumRegex = id + "-" + "\\d*";
    				Pattern.compile( datumRegex );
    				if(logger.isDebugEnabled()) logger.debug("updateNodes:: DATUM:::" + id);
					// Replicant copies of this datum live inside page groups derived from the base
					// datum's parent group. Those groups are searched among the siblings of the
					// page parent.
					String baseGroupId = baseChild.getParent().attributeValue("ID", "");
                    // all containers for this datum (may be none)
					List<Node> replicantGroups = parent.getParent().selectNodes(
                        "Group" + "[@" + "Replicatable" + "='"+ "true" + "' and " +
                        "(starts-with(@" + "ID" + ",'" + baseGroupId + "-') or @" + "ID" + "='" + baseGroupId + "')]");
					if(!replicantGroups.isEmpty())
					{
						// Example: base group "Links" matches page groups "Links" and "Links-2",
						// but not "Links-old".
						String regex = baseGroupId + "-" + "\\d*";
						Pattern.compile( regex );
						for(Node replicantGroup : replicantGroups)
						{
                            // get all containers for the group
							String replicantGroupId = ((Element)replicantGroup).attributeValue("ID", "");
        
							if(Pattern.matches(regex, replicantGroupId) || baseGroupId.equals(replicantGroupId))
							{
    							// get all datums from each container
                                List<Node> datums = replicantGroup.selectNodes("Datum" + "[(starts-with(@" + "ID" + ",'" + id + "-') or @" + "ID" + "='" + id + "')]");
    					        // If there are replicant datums for the current datum --

				                if(!datums.isEmpty()) // If we have a replicant datum then update the content
				                {

					                for(Node datum: datums)
    					            {
						                String datumId = ((Element)datum).attributeValue("ID", "");
						                // When localized, skip File, Image, ImageCrop and DCR datums
						                if((!isLocalized || isNotFileImageDCRDatum((Element)datum)) && (Pattern.matches(datumRegex, datumId) || id.equals(datumId)))
						                {
		    						          updateDatum((Element)replicantGroup, baseChild, (Element)datum);
						                }
    					            }
            				    }
            				    else // no replicants - c datum exists (may have been converted from replicant) -use its id
            				    {
            					    // Takes the first datum whose ID equals the base ID or starts
            					    // with it plus "-".
            					    Element datum = (Element)parent.selectSingleNode("Datum" + "[(starts-with(@" + "ID" + ",'" + id + "-') or @" + "ID" + "='" + id + "')]");
                    				// When localized, skip File, Image, ImageCrop and DCR datums
        						    if(!isLocalized || isNotFileImageDCRDatum(datum))
            				        {
            					        updateDatum(parent, baseChild, datum);
    	        			        }
                				}
                            }
                        }
                    }
                    else // non-replicant group - only one container
                    {
    					Element datum = (Element)parent.selectSingleNode("Datum" + "[(starts-with(@" + "ID" + ",'" + id + "-') or @" + "ID" + "='" + id + "')]");
    					// When localized, skip File, Image, ImageCrop and DCR datums
		    			if(!isLocalized || isNotFileImageDCRDatum(datum))
            			{
            				updateDatum(parent, baseChild, datum);
            			}
        			}
                }
                else if("Controller".equals(childName))
                {
                    String name = baseChild.attributeValue("Name", "");
                    Element controller = (Element)parent.selectSingleNode("Controller" + "[@" + "Name"
                            + "='" + name + "']");
                    updateController(parent, baseChild, controller, isLocalized);
                }
                else if("Param".equals(childName))
                {
                    String name = baseChild.attributeValue("Name", "");
                    Element controller = (Element)parent.selectSingleNode("Param" + "[@" + "Name"
                            + "='" + name + "']");
                    updateNode(parent, baseChild, controller);
                }
                else if("External".equals(childName))
                {
                    Element external = (Element)parent.selectSingleNode("External");
                    updateExternal(parent, baseChild, external, isLocalized);
                }
                else if("Prefix".equals(childName))
                {
                    String object = baseChild.attributeValue("Object", "");
                    String method = baseChild.attributeValue("Method", "");
                    String scope = baseChild.attributeValue("Scope", "");

                    Element prefix = (Element)parent.selectSingleNode("Prefix" +
                            "[@" + "Object" + "='" + object +  "' and @" + "Method" +
                            "='" + method +  "' and @" + "Scope" +
                            "='" + scope + "']");

                    updateNode(parent, baseChild, prefix);
                }
                else if("PropertyPrefix".equals(childName))
                {
                    String object = baseChild.attributeValue("Object", "");
                    String method = baseChild.attributeValue("Method", "");

                    Element propertyPrefix = (Element)parent.selectSingleNode("PropertyPrefix" +
                            "[@" + "Object" + "='" + object +  "' and @" + "Method" +
                            "='" + method + "']");

                    updateNode(parent, baseChild, propertyPrefix);
                }
				else if("Generator".equals(childName))
				{
					String object = baseChild.attributeValue("Object", "");
					String method = baseChild.attributeValue("Method", "");

					Element generator = (Element)parent.selectSingleNode("Generator" + 
							"[@" + "Object" + "='" + object +  "' and @" + "Method" +
							"='" + method + "']");

					updateNode(parent, baseChild, generator);
				}
				else if("AjaxOutput".equals(childName))
				{
					String object = baseChild.attributeValue("Object", "");
					String method = baseChild.attributeValue("Method", "");

					Element generator = (Element)parent.selectSingleNode("AjaxOutput" + 
							"[@" + "Object" + "='" + object +  "' and @" + "Method" +
							"='" + method + "']");

					updateNode(parent, baseChild, generator);
				}
                else
                {
                    // Only the first page child of this name is merged, so repeated elements of
                    // other kinds are matched to one page element.
                    Element child = parent.element(childName);
                    updateNode(parent, baseChild, child);
                }
            }
        }
    }

	protected void updateNodes(Element pageComponentDOM, boolean isLocalized)
	{
		updateNodes(mBaseComponentDOM, pageComponentDOM, isLocalized);
	}

	protected void updateParameters(Element parentNode, Element baseNode, Element node, boolean isLocalized)
	{
		if(baseNode != null)
		{
			// Missing Parameters are inserted as a full copy of the base; existing ones are merged
			// child by child.
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else
			{
				updateNodes(baseNode, node, isLocalized);
			}
		}
	}

	protected void updateConstants(Element parentNode, Element baseNode, Element node, boolean isLocalized)
	{
		if(baseNode != null)
		{
			if(node == null)
			{
				insertNewElement(parentNode, baseNode);
			}
			else
			{
				updateNodes(baseNode, node, isLocalized);
			}
		}
	}

    private boolean isNotFileImageDCRDatum(Element datum)
    {
        // A null datum passes, so a datum missing from the page is still inserted when localized.
        return (datum == null) ||
                (datum.selectNodes("DCR").size() == 0 &&
                !datum.attributeValue("Type").equals("File") &&
                !datum.attributeValue("Type").equals("Image") &&
                !datum.attributeValue("Type").equals("ImageCrop"));
    }
}
