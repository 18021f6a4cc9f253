/*
 * Serves the category picker callouts used in data capture forms: each request queries category
 * nodes from the database for the form's type, branch, optional parent and optional name list,
 * turns them into sorted options with the current selections applied, and puts them on the request
 * under "options" together with the category type under "categoryType". The single-select handler
 * reuses the multi-select work and only changes the view. When the database has no type record,
 * the type's label is read from the area's taxonomy XML file, which is loaded through an inner
 * taxonomy helper that creates the file when it is absent. A second path builds the node tree
 * straight from that XML, linking parents and children through a shared id map.
 */
package com.melvaza.livesite.formspub.web.controller;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.business.BusinessTaxonomy;
import com.melvaza.livesite.common.web.controller.BaseController;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.formspub.web.form.CategoryCalloutForm;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Option;
import com.melvaza.livesite.model.taxonomy.Node;
import com.melvaza.livesite.model.taxonomy.NodeType;
import com.melvaza.livesite.model.taxonomy.TaxonomyXml;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/dataCapture/callout/category")
public class CategoryController extends BaseController {
	
	protected final Log mLogger = LogFactory.getLog (getClass());
	
	/**
	 * Matches one stored selection line of the form "id:label", where the id is letters and digits
	 * only; "12:Sports" gives group 1 "12", while "my-id:x" does not match.
	 */
	public static final Pattern OPTION_ITEM_VALUE_PATTERN = Pattern.compile ("^([0-9A-Za-z]+)\\:(.*)$");
	
	/**
	 * Request attribute names under which the handlers publish their results to the view.
	 */
	public static final String OPTIONS_ARRAY = "options";
	public static final String CATEGORY_TYPE = "categoryType";
    
    /**
     * View paths returned by the handlers; the single-select handler returns the first, the
     * multi-select handler the second.
     */
    public static final String CALLOUT_FORWARD_SINGLE = "/DataCapture/Callout/CategorySingleSelect";
    public static final String CALLOUT_FORWARD_MULTI = "/DataCapture/Callout/CategoryMultiSelect";    
			
   
    /**
     * Runs the whole multi-select handler for its request attributes and throws away its view
     * name, so both callouts see the same "options" and "categoryType" data.
     */
    @RequestMapping(value = "/handleSingleCallout")
    public String handleSingleCallout(@ModelAttribute("categoryCalloutForm") CategoryCalloutForm categoryCalloutForm,
    						HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	// Reuse the multi select form handling so we don't have to
    	// duplicate this step
    	handleMultiCallout(categoryCalloutForm, request, response);
        return CALLOUT_FORWARD_SINGLE;    	
    }
    
    /**
     * Loads the matching categories, converts them to options with the ids parsed from
     * iw_item_value marked as selected, and stores both the options and the category type on the
     * request.
     */
    @RequestMapping(value = "/handleMultiCallout")
    public String handleMultiCallout(@ModelAttribute("categoryCalloutForm") CategoryCalloutForm categoryCalloutForm,
    						HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        CategoryCalloutForm calloutForm = categoryCalloutForm;
        
        List cats = getCategories (calloutForm, request, response);
        
        int count = cats.size ();
        
		if (mLogger.isDebugEnabled ())
		{
			for (int i = 0; i < count; i++)
			{
				mLogger.debug ("execute: categories[" + i + "] : " + cats.get (i).toString ());
			}
		}
		
		// Starts as an empty array so the view always receives a non-null "options" attribute,
		// even when no category matched.
		Option[] options = new Option[0];
		
		if (count > 0)
		{
			// The type is taken from the first node only.
			request.setAttribute(CATEGORY_TYPE, ((Node) cats.get (0)).getType ());
			options = Option.toOptionArray ((Node[]) cats.toArray (new Node[0]), 
				getSelectedValues (calloutForm.getIw_item_value ()));
			// Orders the options by Option's own natural ordering.
			Arrays.sort (options);
		}
		else
		{
			// With no nodes there is no type to read from a result, so the type is resolved by id
			// from the database or the taxonomy file.
			request.setAttribute(CATEGORY_TYPE, getNodeType (calloutForm, request, response));
		} 		
		
		request.setAttribute (OPTIONS_ARRAY, options);        
        
        return CALLOUT_FORWARD_MULTI;    	
    }
    
	/**
	 * Resolves the type for the form's category type id from the database; if that fails, it
	 * builds a type whose name is the label of the matching taxonomy element in the area's XML
	 * file. The result is also stored on the request.
	 */
	protected NodeType getNodeType(CategoryCalloutForm form, HttpServletRequest request,
																HttpServletResponse response)
	{
		NodeType type = (NodeType)RequestUtils.getDaoFactory ().getInstance (NodeType.class).findById (form.getCategoryTypeId ());

		if (type == null)
		{
			if (mLogger.isDebugEnabled ())
			{
				mLogger.debug ("getNodeType: could not read category type id: " + 
					form.getCategoryTypeId () + 
					" from the database.");
			}
			
			// Turns backslashes into slashes, then drops everything before the first "default";
			// "C:\x\default\main\WA" becomes "/default/main/WA". A path without "default" stays as
			// it is after the slash change.
			String areaVpath = form.getArea_path ().replaceAll ("\\\\", "/").replaceFirst ("^.*?(default.*)$", "/$1");
			
			String taxonomyVpath = VPathHelper.getInstance ().getTaxonomyFileVPath (areaVpath);
			
			Document taxonomyDoc = 
				loadTaxonomyDocument(taxonomyVpath, request, response);
			
			if (taxonomyDoc != null)
			{
				Element taxonomyElement = findTaxonomyElement (taxonomyDoc.getRootElement (), 
							form.getCategoryTypeId ());
				// When the file loads but has no taxonomy with this id, the type still gets the
				// id, but its name is empty.
				String label = (taxonomyElement != null) ? taxonomyElement.valueOf ("label") : "";
				type = new NodeType ();
				type.setId (form.getCategoryTypeId ());
				type.setName (label);
				
				if (mLogger.isDebugEnabled ())
				{
					mLogger.debug ("getNodeType: read type: " + 
							type.toString () + ", from taxonomy file: " + taxonomyVpath);
				} 
			}
			else
			{
				if (mLogger.isWarnEnabled ())
				{
					mLogger.warn ("getNodeType: could not read category type from taxonomy file: " + 
							taxonomyVpath);
				}
				// Fallback when the taxonomy file cannot be loaded; this type has a name but no
				// id.
				type = new NodeType ();
				type.setName ("Unknown Category Type");
			}
		}
		
		// The request attribute is set here as a side effect, so every caller overwrites
		// "categoryType".
		request.setAttribute (CATEGORY_TYPE, type);
		
		return type;
	}	
	
	/**
	 * Builds category nodes from the area's taxonomy XML instead of the database. It returns an
	 * empty list when the form is null, is not exactly CategoryCalloutForm, the file cannot be
	 * loaded, or no taxonomy element has the type id.
	 */
	protected List getNodesFromFileSystem(CategoryCalloutForm form, 
		HttpServletRequest request, HttpServletResponse response)
	{
		List categoryList = new ArrayList ();
		
		// An exact class comparison, so a subclass of CategoryCalloutForm is treated like no form
		// at all.
		if (form != null && form.getClass ().equals(CategoryCalloutForm.class))
		{
			// Determine the path to the taxonomy xml file
			String areaVpath = form.getArea_path ().replaceAll ("\\\\", "/").replaceFirst ("^.*?(default.*)$", "/$1");
			
			String taxonomyVpath = 
				VPathHelper.getInstance ().getTaxonomyFileVPath (areaVpath);
			
			Document taxonomyDoc = 
				loadTaxonomyDocument(taxonomyVpath, request, response);
			
			// Load all nodes
			if (taxonomyDoc != null)
			{
				String categoryTypeId = form.getCategoryTypeId ();
				if (mLogger.isDebugEnabled ())
				{
					mLogger.debug ("getCategoriesFromFileSystem: category type id: " + categoryTypeId);
				}
				
				// Get a specific taxonomy branch
				Element taxonomyElement = 
					findTaxonomyElement (taxonomyDoc.getRootElement (), categoryTypeId);
				
				// Lookup node type from DB
				NodeType nodeType = getNodeType (form, request, response);
				
				// Finally, build the nodes from xml
				if (taxonomyElement != null)
				{
					// A new empty map per build, so the parent lookups only ever see nodes from
					// this one taxonomy branch.
					categoryList = 
						buildTaxonomyNodesFromXml (taxonomyElement, 
							"", nodeType, new HashMap ());
				}
			}	
			else
			{
				if (mLogger.isErrorEnabled ())
				{
					mLogger.error ("getCategoriesFromFileSystem: could not load taxonomy xml: " + 
						taxonomyVpath);
				}					
			}
		}
			
		return categoryList;
	}	
	
	
	/**
	 * Returns the first direct "taxonomy" child of root whose id attribute equals the given id, or
	 * null. Because of String.valueOf, a null id is compared as the text "null".
	 */
	private Element findTaxonomyElement (Element root, String id)
	{
		for (Iterator i = root.elementIterator ("taxonomy"); i.hasNext ();)
		{
			Element element = (Element)i.next ();
			if (String.valueOf (id).equals (element.attributeValue ("id")))
			{
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Walks the XML depth first and returns every selected node in pre-order, each parent ahead of
	 * its children. nodeMap carries id-to-node entries across the recursion so that children can
	 * attach to their parent.
	 */
	protected List buildTaxonomyNodesFromXml (Element parent, String filterString, NodeType type, Map nodeMap)
	{
		List nodes = new ArrayList();
	
		StringBuilder builder = new StringBuilder ();
		builder.append("node");
		
		// A non-blank filter becomes an XPath predicate, for example "node[@active='true']". It is
		// applied again at each level, so the children of an excluded node are never visited.
		if (filterString != null && !"".equals(filterString.trim()))
		{
			builder.append("[").append(filterString).append("]");
		}
		
		List nodeList = parent.selectNodes(builder.toString ());
		
		for (Iterator i = nodeList.iterator (); i.hasNext ();)
		{
			Element nodeElement = (Element)i.next ();
			
			Node node = new Node ();
			node.setId(nodeElement.attributeValue("id"));
			
	        // Only nested nodes get a parent; nodes directly under the taxonomy element stay top
	        // level. The parent is always in nodeMap already, because it is stored before the
	        // recursion into its children.
	        if (parent.getName ().equals ("node"))
	        {
	        	node.setParentId (parent.attributeValue ("id"));
	        	Node parentNode = (Node)nodeMap.get (node.getParentId ());
	        	node.setParent (parentNode);
	        	parentNode.getChildren ().add (node);
	        }			
			
			node.setName(nodeElement.valueOf("label"));
			node.setType (type);
	        
	        nodes.add(node);
	        // Must come before the recursive call below, or the children's parent lookup would
	        // return null and adding to its children would fail.
	        nodeMap.put (node.getId (), node);
	        
	        // Recursively load subnode elements		
	        nodes.addAll (buildTaxonomyNodesFromXml (nodeElement, 
	        	filterString, type, nodeMap));
		}
		
		return nodes;
	}	
	
	/**
	 * Inner taxonomy helper that loads an existing taxonomy file or creates one for the area,
	 * logging failures through the controller's logger instead of throwing them.
	 */
	class CategoryBusinessTaxonomy extends BusinessTaxonomy
	{
		public CategoryBusinessTaxonomy(LiveSiteContext liveSiteContext)
		{
			super (liveSiteContext);
		}	
		
		/**
		 * Returns the parsed taxonomy when the file exists. Otherwise it creates a new taxonomy in
		 * the file's area and returns null, as it also does after a parse or TeamSite error.
		 */
		public TaxonomyXml loadTaxonomyXml (String fileVpath)
		{
			TaxonomyXml taxonomyXml = null;
			
			try
			{
				if (NodeHelper.fileExists (fileVpath, mLiveSiteContext.getCSClient()))
				{
					taxonomyXml = super.loadTaxonomy (fileVpath);
					
					if (mLogger.isDebugEnabled ())
					{
						mLogger.debug ("loadTaxonomyXml: loaded taxonomy xml from file: " + fileVpath);
					}				
				}
				else
				{
					// The freshly inserted taxonomy is not loaded here, so on this first request
					// callers see no document.
					String areaVpath = VPathHelper.getInstance ().getAreaVPath (fileVpath);
					super.insertTaxonomy (areaVpath);
					
					if (mLogger.isDebugEnabled ())
					{
						mLogger.debug ("loadTaxonomyXml: created new taxonomy xml in area: " + areaVpath);
					}					
				}
			}
			catch (DocumentException doce)
			{
				if (mLogger.isErrorEnabled ())
				{
					mLogger.error ("loadTaxonomyXml: error while parsing taxonomy xml file: " + 
						fileVpath, doce);
				}
			}
			catch (CSException cse)
			{
				if (mLogger.isErrorEnabled ())
				{
					mLogger.error ("Error while communicating with TeamSite: " + 
							cse.getMessage (), cse);
				}
			}
			
			return taxonomyXml;
		}
	}	
	
	/**
	 * Creates a new helper for each call, bound to this request's context, and unwraps the dom4j
	 * document; returns null whenever the helper returns no taxonomy.
	 */
	protected Document loadTaxonomyDocument(String fileVpath, HttpServletRequest request, 
		HttpServletResponse response)
	{ 
		CategoryBusinessTaxonomy bizTaxonomy = new CategoryBusinessTaxonomy (LiveSiteContext.getInstance(request, response));
		TaxonomyXml xml = bizTaxonomy.loadTaxonomyXml(fileVpath);
		return (xml != null) ? xml.getDocument() : null;
	} 	
	
	/**
	 * Extracts the ids from a stored item value with one "id:label" entry per line.
	 * "12:Sports\r\nbad\n7:News" gives ["12","7"], and "bad" is logged and skipped. Null or blank
	 * input gives an empty array.
	 */
	public String[] getSelectedValues (String pItemValue)
	{
		List selectedValues = new ArrayList ();
		
		if (pItemValue != null && !"".equals (pItemValue.trim ()))
		{
			// Splits on any run of CR and LF characters, so both CRLF and LF line endings, as well
			// as blank lines between entries, yield one item per entry.
			String[] selectedItems = pItemValue.split ("[" + "\r\n" + "]+");
			
			Matcher m = OPTION_ITEM_VALUE_PATTERN.matcher("");
			
			int count = selectedItems.length;
			
			for (int i = 0; i < count; i++)
			{
				m.reset(selectedItems[i].trim ());
				
				if (m.matches ())
				{
					// The pattern matched the whole string, so replacing the first match with "$1"
					// leaves just the id group.
					selectedValues.add (m.replaceFirst ("$1"));
				}
				else
				{
					mLogger.warn ("getSelectedValues: Invalid selected value format [" + 
						selectedItems[i] + "], skipping...");
				}
			}
		}
				
		return (String[])selectedValues.toArray (new String[0]);
	}	

	
	/**
	 * Queries the database for nodes of the form's type and branch, restricted by parent and names
	 * when given. It returns an empty list unless the form's class is exactly CategoryCalloutForm.
	 */
	protected List getCategories(CategoryCalloutForm form, 
		HttpServletRequest request, HttpServletResponse response)
	{	
		List<Node> categoryList = new ArrayList<Node>();
		
		if (form != null && form.getClass ().equals(CategoryCalloutForm.class))
		{
			// Load directly from database; the numbers are SearchArgument operator codes
			List<SearchArgument> args = new ArrayList<SearchArgument>();

			String parentId = form.getParentId();
			// A null parentId adds no parent condition. A blank one selects only root nodes
			// (parent.id is null), and any other value selects the direct children of that parent.
			if (null != parentId)
			{
				if (!"".equals (parentId.trim ()))
				{
					args.add (SearchArgument.create ("parent.id", SearchArgument.EQUAL, parentId));
				}
				else
				{
					args.add (SearchArgument.create ("parent.id", SearchArgument.NULL));
				}
			}
			
			args.add(SearchArgument.create ("type.id", SearchArgument.EQUAL, 
						form.getCategoryTypeId()));
			args.add(SearchArgument.create ("branch", SearchArgument.EQUAL, 
					form.getBranchVpath ()));

			// Inclusions must be non-null; an empty array means no name restriction.
			if (form.getInclusions ().length > 0)
			{
				args.add(SearchArgument.create ("name", SearchArgument.IN, 
						form.getInclusions ()));
			}

			List<Node> categories = RequestUtils.getDaoFactory ().getInstance (Node.class).findBySearchArguments(args);
			
			int count = categories.size ();

			// Whenever a parent condition was applied, even the root case, each result is followed
			// by its descendants from getChildren(true).
			if (parentId != null)
			{
				if (mLogger.isDebugEnabled ())
				{
					mLogger.debug ("getCategories: retrieved " + count + " parent categories. recursing children...");
				}
				for (Node cat : categories)
				{
					categoryList.add(cat);
					categoryList.addAll (cat.getChildren (true));
				}
				if (mLogger.isDebugEnabled ())
				{
					mLogger.debug ("getCategories: recursion complete.  parent + children = " + categoryList.size () + " total categories.");
				}
			}
			else
			{
				// Without a parent condition the DAO list is returned as it is, with no
				// descendants added.
				categoryList = categories;
			}		
		}		
		return categoryList;
	}	
} // end of class
