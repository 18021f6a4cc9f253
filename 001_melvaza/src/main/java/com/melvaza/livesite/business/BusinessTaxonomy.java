package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.filesys.CSWorkarea;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.nodetree.NodeTreeRoot;
import com.melvaza.livesite.model.nodetree.NodeTreeXml;
import com.melvaza.livesite.model.taxonomy.TaxonomyXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.taxonomy.service.util.TaxonomyParser;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;


/**
 * Provides a set of functionality to manipulate LiveSite taxonomy data.
 */
public class BusinessTaxonomy extends BaseBusiness
{

    /** Key for session backup of taxonomy (for undo). */
    protected static final String UNDO_BACKUP =
        TaxonomyXml.class.getName() + ".UndoBackup";

    /** Key for session backup of taxonomy (for redo). */
    protected static final String REDO_BACKUP =
        TaxonomyXml.class.getName() + ".RedoBackup";

    /** Element for undo-available. */
    protected static final String ELEMENT_UNDO_AVAILABLE = "undo-available";

    /** Attribute for undo availability. */
    protected static final String ATTR_UNDO_AVAILABLE = "undo";

    /** Attribute for redo availability. */
    protected static final String ATTR_REDO_AVAILABLE = "redo";

    /** Label for default categories. */
    protected static final String MESSAGE_RESOURCE_DEFAULT_LABEL_CATEGORIES = "Taxonomy.Default.Categories.Label";

    /** Description for default categories. */
    protected static final String MESSAGE_RESOURCE_DEFAULT_DESCRIPTION_CATEGORIES =	"Taxonomy.Default.Categories.Description";

    /** Label for default types. */
    protected static final String MESSAGE_RESOURCE_DEFAULT_LABEL_TYPES = 	"Taxonomy.Default.Types.Label";

    /** Description for default types. */
    protected static final String MESSAGE_RESOURCE_DEFAULT_DESCRIPTION_TYPES = 	"Taxonomy.Default.Types.Description";



    /**
     * Constructor.
     *
     * @param liveSiteContext a LiveSite context
     */
    public BusinessTaxonomy(
        LiveSiteContextService liveSiteContext)
    {
        super(liveSiteContext);
    }

    /**
     * Checks to see if a taxonomy is available for the specified area.
     *
     * @param vPath bean vPath to this node or one of its descendants.
     * @return true if taxonomy exists for specified area, false otherwise
     * @throws BusinessException
     */
    public boolean taxonomyAvailable(
    	String vPath)
    	throws BusinessException
    {
        try
	    {
            // A vpath outside a workarea answers false without any file lookup.
            if (!VPathHelper.getInstance().isInWorkarea(vPath))
            {
	            return false;
            }

            String areaVPath = VPathHelper.getInstance().getAreaVPath(vPath);
            String taxPath = VPathHelper.getInstance().getTaxonomyFileVPath(areaVPath);

            return NodeHelper.fileExists(taxPath, mLiveSiteContext.getCSClient());
        }
	    catch (CSException e)
	    {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "failed to check taxonomy", e);
	    }
    }

    /**
     * Returns a list of taxonomies available in all accesible areas.
     *
     * <P>
     * The list contains NodeTreeRoot beans, with the label set to the
     * workarea label and the value set to the vpath of the taxonomy file.
     *
     * @return a list of NodeTreeRoot beans
     * @throws BusinessException
     */
    public BeanList getTaxonomyAreas()
        throws BusinessException
    {
        try
	    {
            // The preference tree is synced and saved before the list is built, so the auto-loaded
            // flags below read the synced state.
            Preferences prefs = mLiveSiteContext.getSession().getPreferences();
            prefs.syncTaxonomyTree();
	        mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);

    		// Get all areas in which a taxonomy exists.
            BeanList taxonomies = new BeanList();
            BeanList beanList = getTaxonomyWorkareas();
            Iterator it = beanList.iterator();
            while (it.hasNext())
		    {
                LabelValueBean lvBean = (LabelValueBean) it.next();

                String taxonomyFileVPath = lvBean.getValue();

                // Set the label to the workarea label, and both the value and
                // the expand/collapse vpath to the taxonomy file vpath
                NodeTreeRoot nodeTreeRoot = new NodeTreeRoot(lvBean.getLabel(), taxonomyFileVPath, taxonomyFileVPath);

                // The label is the workarea label; the value and the expand path are both the
                // taxonomy file vpath.
                nodeTreeRoot.setIsAutoLoaded(prefs.containsTaxonomyNode(taxonomyFileVPath));
                nodeTreeRoot.setIsReadOnly(!isTaxonomyWriteable(taxonomyFileVPath));
                nodeTreeRoot.setCanSubmit(mLiveSiteContext.isPermitted("Submit", taxonomyFileVPath));
                nodeTreeRoot.setCanEditContentRule(mLiveSiteContext.isPermitted("iw.livesite.ccpro.view_content_rule",
                        taxonomyFileVPath));
                taxonomies.add(nodeTreeRoot);
		    }

    	    return taxonomies;
	    }
	    catch (BusinessException e)
	    {
		    // This is rethrown as is, so messages from getTaxonomyWorkareas and
		    // isTaxonomyWriteable are not rewrapped as "Unable to read taxonomies."
		    throw e;
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomies.", e);
	    }
    }

    /**
     * Returns a list of workareas which contain a taxonomy file.
     *
     * <P>
     * The list contains LabelValueBeans, with the label set to the store,
     * branch and workarea names and the value set to the taxonomy file vpath.
     *
     * @return a list of LabelValueBeans
     * @throws BusinessException
     */
    protected BeanList getTaxonomyWorkareas()
        throws BusinessException
    {
        try
	    {
            // Get the list of writeable workareas
        	List workareas = getWritableWorkareas();

            BeanList beanList = new BeanList();

            Iterator it = workareas.iterator();
            while (it.hasNext())
		    {
                CSWorkarea wa = (CSWorkarea) it.next();

                // Get the workarea's parent branch
                CSBranch branch = wa.getBranch();

                // Build the label from store, branch and workarea names
                String label = branch.getStore().getName() +
                        " : " + branch.getName() +
                        " : " + wa.getName();
                // The label joins store, branch and workarea names, e.g. "default : main :
                // editor". Only workareas where this file exists are kept.
                String value = VPathHelper.getInstance().getTaxonomyFileVPath(wa.getVPath().toString());

                // Now only add the workarea to our list if it's a taxonomy workarea.
                if (NodeHelper.fileExists(value, mLiveSiteContext.getCSClient()))
                {
                    beanList.add(new LabelValueBean(label, value));
                }
		    }

            return beanList;
	    }
	    catch (BusinessException e)
	    {
		    throw e;
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomys.", e);
	    }
    }

    /**
     * Returns a list of workareas on which the user has write permissions.
     *
     * <P>
     * This method actually has nothing to do with taxonomy, it's just used
     * for convenience.
     *
     * @return a list of CSWorkarea objects
     */
    public List getWritableWorkareas()
    {
        try
	    {
            // Populate the list with all writeable workareas
        	List list = new ArrayList();

        	CSStore[] stores = mLiveSiteContext.getCSClient().getRoot().getStores();
    	    for (int i = 0; i < stores.length; i++)
    	    {
                CSStore store = stores[i];

                // Skip iwadmin store
                if ("iwadmin".equals(store.getName()))
                {
    	            // The iwadmin store is never listed.
    	            continue;
                }

    	        CSBranch[] branches = store.getBranches();
    	        for (int j = 0; j < branches.length; j++)
    	        {
                    CSBranch branch = branches[j];

    	            CSWorkarea [] workareas = branch.getWorkareasForUser(null, true);

                    for (int k = 0; k < workareas.length; k++)
                    {
                        CSWorkarea workarea = workareas[k];
                        // A workarea is kept only if its root directory is both writable and
                        // readable.
                        CSDir root = workarea.getRootDir();

                        // if the user has read & write permission, then add it to the list.
                        if (root.isWritable() && root.isReadable())
                        {
                            list.add(workarea);
                        }
                    }
    	        }
            }

            // Sort by workarea vpath
            Collections.sort(list, new Comparator()
            {
                public int compare(
                    Object o1,
                    Object o2)
                {
                    CSWorkarea w1 = (CSWorkarea) o1;
                    CSWorkarea w2 = (CSWorkarea) o2;

                    // The list is sorted by workarea vpath so it comes out in a stable order
                    // regardless of store and branch order.
                    return w1.getVPath().compareTo(w2.getVPath());
                }
            });

            return list;
	    }
	    catch (CSException e)
	    {
	        // BusinessException is thrown here without a throws clause, so it must be unchecked.
	        // That is also why isDestinationAllowed can throw it without declaring it.
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to get workareas", e);
	    }
    }

    /**
     * Determine if the taxonomy file is writeable.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @return true if the taxonomy file is writeable, false otherwise
     */
    public boolean isTaxonomyWriteable(
    	String taxonomyVPath)
    	throws BusinessException
    {
        try
	    {
            CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot()
                    .lookupByVPath(new CSVPath(taxonomyVPath));

            if (file.isReadable() && file.isWritable())
            {
                // The file counts as writeable when it is both readable and writable, and either
                // unlocked or locked by the current user. A lock held by anyone else returns
                // false.
                if (!file.isLocked()
                    || mLiveSiteContext.getCSClient().getCurrentUser().equals(file.getLockOwner()))
                {
                    return true;
                }
            }
	    }
	    catch (CSException e)
	    {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to access taxonomy.");
	    }

	    return false;
    }

    /**
     * Returns complete tree-structure of taxonomies.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param autoLoadNodeId ID of the node to mark as open, or null
     * @return the taxonomy tree with respect to a specified workarea
     * @throws BusinessException
     */
    public String getTaxonomies(
        String taxonomyVPath,
        String autoLoadNodeId)
        throws BusinessException
    {
        try
        {
            // Load the taxonomy file
            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

            // Get the taxonomies from the pretty xml
            Document doc = taxXml.getTaxonomies();

            if (null != autoLoadNodeId)
            {
    	        Preferences prefs = mLiveSiteContext.getSession().getPreferences();
                prefs.setTaxonomyNodeOpen(autoLoadNodeId);

                // Only nodes with children can be marked auto-expand. The opened node is recorded
                // in the preferences first, so it is marked too if it has children. Every matched
                // node needs an id attribute, or the lookup below throws.
                List nodes = doc.selectNodes("//node[@child-count != 0]");
                for (Iterator iter = nodes.iterator(); iter.hasNext();)
		        {
                    Element node = (Element) iter.next();
                    if (prefs.containsTaxonomyNode(node.attribute("id").getValue()))
                    {
                        node.addAttribute("auto-expand", "true");
                    }
		        }

        	    // The preferences are persisted only when a node was opened. A null autoLoadNodeId
        	    // leaves them untouched.
        	    mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
            }

            return Dom4jUtils.toString(doc);
        }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Re-Id all taxonomies in the file.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param helper helper used to re-id the nodes
     * @throws BusinessException
     */
    public void reIdTaxonomy(String taxonomyVPath, ReIdHelper helper) throws BusinessException
    {
        // Re-id rewrites the file with no write check and no undo backup.
        try
        {
            // Load the taxonomy file
        	TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

            // re-Id all nodes in the file
            taxXml.reIdAllNodes(helper);

            // Save our work
            saveTaxonomy(taxXml);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to re-id taxonomy .", e);
	    }
    }



    /**
     * Returns a taxonomy's child nodes.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node for which to return children
     * @param isAutoLoader true to set the auto-loaded flag to true
     * @return a list of taxonomy nodes corresponding to the children of the specified node
     * @throws BusinessException
     */
    public String getChildNodes(
        String taxonomyVPath,
        String nodeId,
        boolean isAutoLoader)
        throws BusinessException
    {
        try
	    {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

    	    Document doc = taxXml.getChildrenForUi(nodeId);

            if (isAutoLoader)
            {
                Preferences prefs = mLiveSiteContext.getSession().getPreferences();
                // Same marking as in getTaxonomies, applied only to the requested children. The
                // preference is recorded before the scan so the requested node itself counts.
                prefs.setTaxonomyNodeOpen(nodeId);

                List nodes = doc.selectNodes("//node[@child-count != 0]");
                for (Iterator iter = nodes.iterator(); iter.hasNext(); )
                {
                    Element node = (Element) iter.next();
                    if (prefs.containsTaxonomyNode(node.attribute("id").getValue()))
                    {
                        node.addAttribute("auto-expand", "true");
                    }
                }

                mLiveSiteContext.getBusinessPreferences().updatePreferences(prefs);
            }

	        return Dom4jUtils.toString(doc);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Returns a taxonomy's child nodes.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node for which to return children
     * @param excludeId ID of node to exclude from children (e.g. a cut node)
     * @return a list of taxonomy nodes corresponding to the children of the specified node
     * @throws BusinessException
     */
    public String getChildNodes(
        String taxonomyVPath,
        String nodeId,
        String excludeId)
        throws BusinessException
    {
        try
        {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

    	    Document doc = taxXml.getFilteredChildrenForUi(nodeId, excludeId);

    	    return Dom4jUtils.toString(doc);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Returns the xml information for the specified node.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node for which to return details
     * @return details of the specified taxonomy node.
     * @throws BusinessException
     */
    public String getNodeDetailsXml(
        String taxonomyVPath,
        String nodeId)
        throws BusinessException
    {
        try
	    {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

    	    Document doc = taxXml.getDetailsDocument(nodeId);
    	    return Dom4jUtils.toString(doc);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Returns the xml information for the specified area.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @return details of the specified area.
     * @throws BusinessException
     */
    public String getAreaDetailsXml(
        String taxonomyVPath)
        throws BusinessException
    {
        try
	    {
    	    String areaPath = VPathHelper.getInstance().getAreaVPath(taxonomyVPath);
            CSArea area = (CSArea) mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(areaPath));

            final Document areaDoc = DocumentFactory.getInstance().createDocument();
            Element areaElement = areaDoc.addElement("area");

            // "(none)" stands in for a missing creator, owner or group and for a null or empty
            // description. The creation date uses the JVM default locale in MEDIUM date and time
            // style.
            String none = "(none)";

            // The id is the taxonomy file vpath, not the area vpath.
            areaElement.addAttribute("id", taxonomyVPath);

            // Set the area name
            areaElement.addElement("name").setText(area.getName());

            // Set the area location
            areaElement.addElement("location").setText(area.getBranch().getVPath().toString());

            // Set the area description
            String description = area.getDescription();
            areaElement.addElement("description").setText(
                description != null && !"".equals(description)
                ? description
                : none);

            // Set the area creation date
            areaElement.addElement("creation-date").setText(
                area
                    .getCreationDate() != null
                ? DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.MEDIUM).format(area.getCreationDate())
                : none);

            // Set the area creation user
            areaElement.addElement("creation-user").setText(
                area
                    .getCreator() != null
                ? area.getCreator().getDisplayName()
                : none);

            // Set the area sharing type (group or individual)
            areaElement.addElement("sharing").setText(area.getGroup() != null ? "Group" : "Individual");

            // Set the area owner
            areaElement.addElement("owner").setText(area.getOwner() != null
                    ? area.getOwner().getDisplayName() : none);

            // Set the area group
            areaElement.addElement("group").setText(
                area
                    .getGroup() != null
                ? area.getGroup().getDisplayName()
                : none);

            // Set the area private setting
            areaElement.addElement("private").setText(area.isPrivate() ? "Yes" : "No");

    		return Dom4jUtils.toString(areaDoc);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }


    /**
     * Returns an object representation of the specified node's details.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node for which to return details
     * @return the node details
     * @throws BusinessException
     */
    public NodeTreeNode getNodeDetails(
        String taxonomyVPath,
        String nodeId)
        throws BusinessException
    {
        try
	    {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

            return taxXml.getDetails(nodeId);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Returns a taxonomy's child nodes.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeIds IDs of the nodes for which to return children
     * @return a list of taxonomy nodes corresponding to the children of the specified node
     * @throws BusinessException
     */
    public String getChildNodes(
        String taxonomyVPath,
        String[] nodeIds)
        throws BusinessException
    {
        try
	    {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

    	    // A null nodeIds array throws here and is wrapped like any read failure.
    	    Document doc = taxXml.getChildrenForUi(Arrays.asList(nodeIds));
    	    return Dom4jUtils.toString(doc);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
	    }
    }

    /**
     * Returns a list of node which can be used to reassign deleted content.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param parentNodeId the id of the parent option nodes
     *
     * @return xml representation of reassignment candidates
     */
   public String getReassignmentNodes(
       String taxonomyVPath,
       String parentNodeId)
       throws BusinessException
   {
       try
        {
           TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
           Document doc = taxXml.getReassignmentNodeList(parentNodeId);
           return Dom4jUtils.toString(doc);
        }
       catch (Exception e)
        {
           throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy XML.", e);
        }
   }

    /**
     * Moves the specified node to the specified destination parent node.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node to be moved
     * @param targetId ID of the prospective parent node
     * @param position insertion index into the child list for the targeted parent
     * @return xml representation of the children of the touched parent nodes
     * @throws BusinessException
     */
    public String moveNode(
    	String taxonomyVPath,
        String nodeId,
        String targetId,
        int position)
        throws BusinessException
    {
        try
	    {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            // The taxonomy is loaded fresh and backed up before execute, so undo restores the
            // state before this move. The backup happens even if execute then throws. In that case
            // the undo slot is replaced and redo is dropped although the file is unchanged.
            backupForUndo(taxXml);

            NodeTreeXml.MoveOperation op =
                taxXml.new MoveOperation(nodeId, targetId, position);
            op.execute();
            saveTaxonomy(taxXml);
            // The UI receives the children of every parent the move touched, so each affected list
            // can be redrawn.
            return Dom4jUtils.toString(
                taxXml.getChildrenForUi(op.getTouchedParentNodeIds()));
	    }
        catch (BusinessException e)
        {
            throw e;
        }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to move nodes.", e);
	    }
    }

    /**
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node to be copied
     * @param targetId ID of the prospective parent node
     * @param position insertion index into the child list for the targeted parent
     * @throws BusinessException
     */
    public String copyNode(
    	String taxonomyVPath,
        String nodeId,
        String targetId,
        int position)
        throws BusinessException
    {
        try
	    {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            NodeTreeXml.CopyOperation op =
                taxXml.new CopyOperation(nodeId, targetId, position);
            op.execute();
            // Copy saves and returns like move. Its failures share the message "Unable to move
            // nodes."
            saveTaxonomy(taxXml);
            return Dom4jUtils.toString(
                taxXml.getChildrenForUi(op.getTouchedParentNodeIds()));
	    }
        catch (BusinessException e)
        {
            throw e;
        }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to move nodes.", e);
	    }
    }


    /**
     * Create a branch.taxonomies file and an initial set of taxonomies in the 
     * specified area.
     *
     * @param areaVPath vPath of the area
     * @throws BusinessException
     */
    public void insertTaxonomy(
    	String areaVPath)
    	throws BusinessException
    {
        try
	    {
    		// Nothing happens in a test branch or when the file already exists, so repeat calls
    		// are no-ops. No write check or undo backup is made for this creation.
    		String taxFileVPath = VPathHelper.getInstance().getTaxonomyFileVPath(areaVPath);

            // Only create outside test branches and when no taxonomy file exists yet.
            if (!VPathHelper.getInstance().isInTestBranch(taxFileVPath)
            	&& !NodeHelper.fileExists(taxFileVPath, mLiveSiteContext.getCSClient()))
            {
                CSWorkarea area = mLiveSiteContext.getCSClient().getWorkarea(new CSVPath(areaVPath), false);

                // The file is created empty first so that saveTaxonomy has an existing file to
                // look up. TaxonomyXml is built from the vpath alone rather than loaded, since the
                // new file has no content.
                NodeHelper.createFile(area, new CSAreaRelativePath("iw/config/taxonomy/branch.taxonomies"));

        		TaxonomyXml taxXml = new TaxonomyXml(taxFileVPath);

                // The categories taxonomy gets id "1001" and the types taxonomy gets "1000". Both
                // labels and descriptions come from the message resources keyed by the constants
                // above.
                taxXml.createInitialTaxonomy(
                    "1001",
                    mLiveSiteContext.getMessageResourcesHelper().getMessage(
                    	MESSAGE_RESOURCE_DEFAULT_LABEL_CATEGORIES),
                    mLiveSiteContext.getMessageResourcesHelper().getMessage(
                    	MESSAGE_RESOURCE_DEFAULT_DESCRIPTION_CATEGORIES));

                taxXml.createInitialTaxonomy(
                    "1000",
                    mLiveSiteContext.getMessageResourcesHelper().getMessage(
                    	MESSAGE_RESOURCE_DEFAULT_LABEL_TYPES),
                    mLiveSiteContext.getMessageResourcesHelper().getMessage(
                    	MESSAGE_RESOURCE_DEFAULT_DESCRIPTION_TYPES));

                saveTaxonomy(taxXml);
            }
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create taxonomy", e);
	    }
    }

    /**
     * Creates a new node at the specified location
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param details the details of the new node
     * @param targetId ID of prospective parent node
     * @param position insertion index into the child list for the targeted parent
     * @throws BusinessException
     */
    public Set createNode(
        String taxonomyVPath,
        NodeTreeNode details,
        String targetId,
        int position)
        throws BusinessException
    {
        try
        {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            NodeTreeXml.CreateOperation op =
                taxXml.new CreateOperation(details, targetId, position);
            op.execute();
            saveTaxonomy(taxXml);

            // The touched parent ids are copied into a new HashSet, so duplicates collapse.
            return new HashSet(op.getTouchedParentNodeIds());
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
        }
    }

    /**
     * Creates a new taxonomy.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param details the details of the new node
     * @throws BusinessException
     */
    public void createTaxonomy(
        String taxonomyVPath,
        NodeTreeNode details)
        throws BusinessException
    {
        try
        {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            boolean isTaxonomyNameValid = checkTaxonomyNameValidity(details);
            if (!isTaxonomyNameValid)
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Invalid Character in Taxonomy Name");
            }

            boolean taxonomyExists = checkExistingTaxonomies(taxXml,details);
            if (taxonomyExists)
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Taxonomy already exists.");
            }
            // The name check and duplicate check run before the backup. A rejected name therefore
            // leaves the undo and redo slots untouched.
            backupForUndo(taxXml);

            TaxonomyXml.CreateTaxonomyOperation op =
                taxXml.new CreateTaxonomyOperation(details);
            op.execute();
            saveTaxonomy(taxXml);
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
        }
    }

    private boolean checkTaxonomyNameValidity(NodeTreeNode details)
    {
        // Any one of these characters rejects the name. "News/Sports" fails; "News Sports" passes.
        char[] mIllegalCharacters = {
                '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        boolean result = true;
        // A null name throws here. A name that is empty or all spaces after trimming has no
        // characters to reject and passes.
        String taxonomyName = details.getName().trim();
        char[] taxonomyNameArray = taxonomyName.toCharArray();
        for (int i = 0; i < taxonomyNameArray.length; i++)
        {
            for (int j = 0; j < mIllegalCharacters.length; j++)
            {
                if (taxonomyNameArray[i] == mIllegalCharacters[j])
                {
                    result = false;
                    // The break leaves only the inner loop. result stays false for good once set,
                    // so the outer loop finishing does not change the outcome.
                    break;
                }
            }
        }
        return result;
    }

    private boolean checkExistingTaxonomies(TaxonomyXml taxXml,NodeTreeNode details)
    {
        boolean result = false;
        // This path is relative to the document, so it only matches when the root element is area.
        // Each taxonomy found must have a label child, or the next line throws.
        List taxonomyNodeList = taxXml.getDocument().selectNodes("area/taxonomy");
        Iterator taxonomyNodeListIterator = taxonomyNodeList.iterator();
        while (taxonomyNodeListIterator.hasNext())
        {
            Node taxonomyNode = (Node) taxonomyNodeListIterator.next();
            Node taxonomyLabelNode = taxonomyNode.selectSingleNode("label");
            String taxonomyId = taxonomyLabelNode.getText().trim();
            String newTaxonomyNode = details.getName().trim();
            // The comparison is trimmed and case-insensitive, so " topics " counts as a duplicate
            // of "Topics".
            if (taxonomyId.equalsIgnoreCase(newTaxonomyNode))
            {
                result = true;
            }
        }
        return result;
    }


    /**
     * Update a node's details.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the node to be updated
     * @param nodeDetails details object
     * @throws BusinessException
     */
    public Set updateNodeDetails(
        String taxonomyVPath,
        String nodeId,
        NodeTreeNode nodeDetails)
        throws BusinessException
    {
        try
	    {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy XML.");
            }

    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            NodeTreeXml.UpdateOperation op =
                taxXml.new UpdateOperation(nodeDetails, nodeId);
            op.execute();
            saveTaxonomy(taxXml);
            // The result is a copy of the touched parent ids, so the caller can change it freely.
            return new HashSet(op.getTouchedParentNodeIds());
	    }
	    catch (Exception e)
	    {
	        // No BusinessException clause precedes this catch. The "Unable to write taxonomy XML."
	        // failure therefore arrives wrapped as the cause of "Unable to update node details."
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to update node details.", e);
	    }
    }

    /**
     * Mark specified node and optionally descendants as enabled or disabled.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId ID of the top-level node for which status will be updated
     * @param enable if true, status set to enabled, otherwise false
     * @param recurse if true, descendant nodes are also updated, otherwise false
     * @return xml representation of the updated parent node
     * @throws BusinessException
     */
    public String enable(
        String taxonomyVPath,
        String nodeId,
        boolean enable,
        boolean recurse)
        throws BusinessException
    {
        try
        {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(
                    BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy: " + taxonomyVPath);
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            TaxonomyXml.EnableDisableOperation op =
                taxXml.new EnableDisableOperation(nodeId, enable, recurse);
            op.execute();
            saveTaxonomy(taxXml);

            // The returned XML holds the children of every touched parent, reflecting the new
            // enabled state.
            return Dom4jUtils.toString(
                taxXml.getChildrenForUi(op.getTouchedParentNodeIds()));
        }

        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
        }
    }

    /**
     * Delete a node, optionally re-assigning its references to another node.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId id of the node to delete
     * @param newParentNodeId id of replacement node (may be null)
     * @return xml representation of the children of the touched parent nodes
     * @throws BusinessException
     */
    public String deleteNode(
        String taxonomyVPath,
        String nodeId,
        String newParentNodeId)
        throws BusinessException
    {
        try
        {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            NodeTreeXml.DeleteOperation op;

            // A null or empty replacement id means a plain delete. Any other value reassigns the
            // deleted node's references to that node.
            if (newParentNodeId != null && !"".equals(newParentNodeId))
            {
                op = taxXml.new DeleteAndReassignOperation(nodeId, newParentNodeId);
            }
            else
            {
                op = taxXml.new DeleteOperation(nodeId);
            }

            op.execute();
            saveTaxonomy(taxXml);
            return Dom4jUtils.toString(
                taxXml.getChildrenForUi(op.getTouchedParentNodeIds()));
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
        }
    }

    /**
     * Delete a taxonomy.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @param nodeId id of the node/taxonomy to delete
     * @throws BusinessException
     */
    public void deleteTaxonomy(
        String taxonomyVPath,
        String nodeId)
        throws BusinessException
    {
        try
        {
            if (!isTaxonomyWriteable(taxonomyVPath))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to write taxonomy.");
            }

            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            backupForUndo(taxXml);

            // Whole taxonomies are always deleted without reassignment, and nothing is returned
            // for the UI to refresh.
            NodeTreeXml.DeleteOperation op = taxXml.new DeleteOperation(nodeId);
            op.execute();
            saveTaxonomy(taxXml);
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to create node.", e);
        }
    }

    /**
     * Load taxonomy data represented by the CSSimpleFile at the
     * specified vPath.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @return TaxonomyXml representation of the pretty xml
     *     loaded from the CSFile
     * @throws CSException
     * @throws DocumentException
     */
    protected TaxonomyXml loadTaxonomy(
        String taxonomyVPath)
        throws CSException, DocumentException
    {
        // Load the data from the node
        CSNode node = mLiveSiteContext.getCSClient().getRoot().lookupByVPath(new CSVPath(taxonomyVPath));

        // Default to null for a file-not-found
        TaxonomyXml xml = null;

        // Assuming that it's a file, read the contents into a document
        if (node != null && node instanceof CSSimpleFile && node.isValid())
        {
            CSSimpleFile file = (CSSimpleFile) node;
            if (file.isReadable() && file.getSize() > 0)
            {
                Document doc = Dom4jUtils.newDocument(NodeHelper.readFileData(file));
                xml = new TaxonomyXml(doc, taxonomyVPath);
            }
            else
            {
                xml = new TaxonomyXml(taxonomyVPath);
            }
        }

        // This returns null when the vpath does not resolve to a valid simple file. An empty or
        // unreadable file instead yields an empty TaxonomyXml for that vpath. Callers use the
        // result without a null check, so a missing file surfaces as each caller's generic
        // BusinessException.
        return xml;
    }

    /**
     * Save the taxonomy document to the appropriate file.
     *
     * <P>
     * This method assumes the XML document has already been validated.
     *
     * @param taxXml XML document to be saved
     * @throws CSException
     * @throws IOException
     */
    protected void saveTaxonomy(
        TaxonomyXml taxXml)
        throws CSException, IOException
    {
        // The file must already exist, because it is looked up and cast without a check.
        // insertTaxonomy creates the file before its first save for this reason.
        CSSimpleFile file = (CSSimpleFile) mLiveSiteContext.getCSClient().getRoot()
                .lookupByVPath(new CSVPath(taxXml.getVPath()));
        String xml = Dom4jUtils.toString(taxXml.getDocument());
        NodeHelper.writeFileData(file, xml);
        // The lock is taken after writing, and only if the file is unlocked. Edit methods reach
        // here only after isTaxonomyWriteable, which allows a lock held by the current user. undo
        // and redo call this without that check.
        if (!file.isLocked())
        {
            file.lock("edit");
        }
    }


    /**
     * Index the taxonomy under the appropriate workarea virtual path.
     *
     * <p>
     * NOTE: THIS METHOD ASSUMES ALL PARENTS EXIST IN A VALID OPERATIONAL
     * STATE.
     *
     * @param taxonomyVPath VPath to the taxonomy file
     * @throws BusinessException
     */
    public void indexTaxonomy(
        String taxonomyVPath)
        throws BusinessException
    {
        try
	    {
    		TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);
            // The file content is parsed and indexed as loaded. No write check or undo backup
            // applies.
            TaxonomyParser.parseAndIndex(taxXml, mLiveSiteContext);
	    }
	    catch (Exception e)
	    {
	        throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to index taxonomy XML.", e);
	    }
    }

    /**
     * Backs-up the taxonomy into the session for undo.
     *
     * @param taxXml the xml document to backup
     * @throws IOException
     */
    protected void backupForUndo(
        TaxonomyXml taxXml)
        throws IOException
    {
        WorkingDirectory workDir = WorkingDirectory.getInstance();
        String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();
        // There is a single undo slot per CS session string, keyed
        // "com.melvaza.livesite.model.taxonomy.TaxonomyXml.UndoBackup". Each edit overwrites
        // it, so only the most recent change can be undone.
        workDir.writeObject(sessionID, UNDO_BACKUP, taxXml);
        // A new edit leaves the old redo state pointing past a change that no longer matches the
        // file. The redo slot is therefore dropped on every backup.
        workDir.deleteFile(sessionID, REDO_BACKUP);
    }

    /**
     * Clear any backup of the taxonomy from the session.
     *
     * @throws IOException
     */
    protected void clearUndo()
        throws IOException
    {
        // This removes both slots. It is called from undo before the redo slot is rewritten.
        WorkingDirectory workDir = WorkingDirectory.getInstance();
        String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();
        workDir.deleteFile(sessionID, UNDO_BACKUP);
        workDir.deleteFile(sessionID, REDO_BACKUP);
    }


    /**
     * Returns xml information for the availability of undo.
     *
     * @return xml information for the availability of undo
     */
    public String isUndoAvailable()
    {
        // This builds an undo-available element whose undo and redo attributes hold "true" or
        // "false", according to which slots exist for this session.
        Document doc = DocumentFactory.getInstance().createDocument();
        Element root = doc.addElement(ELEMENT_UNDO_AVAILABLE);

        WorkingDirectory workDir = WorkingDirectory.getInstance();
        String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();

        boolean undoAvailable = workDir.fileExists(sessionID, UNDO_BACKUP);
        root.addAttribute(ATTR_UNDO_AVAILABLE, String.valueOf(undoAvailable));

        boolean redoAvailable = workDir.fileExists(sessionID, REDO_BACKUP);
        root.addAttribute(ATTR_REDO_AVAILABLE, String.valueOf(redoAvailable));

        return Dom4jUtils.toString(doc);
    }

    /**
     * Undoes the last operation.
     *
     * @throws BusinessException
     */
    public void undo()
        throws BusinessException
    {
        // Undo keeps one level in two slots. It reads the undo slot, then clearUndo deletes both
        // slots, then the current file content is saved as the redo slot. The redo slot must be
        // written after clearUndo, or clearUndo would delete it. If loading or saving fails after
        // clearUndo, both slots are already gone.
        try
        {
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();

            // Perform a check to make certain undo is available
            if (!workDir.fileExists(sessionID, UNDO_BACKUP))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Undo not available.");
            }

            // Retrieve the backup of the taxonomy
            TaxonomyXml backup = (TaxonomyXml)
                workDir.readObject(sessionID, UNDO_BACKUP);

            // Clear the undo backup
            clearUndo();

            String vpath = backup.getVPath();

            // Load the current taxonomy from the file system
            TaxonomyXml current = loadTaxonomy(vpath);

            // Save the backed-up taxonomy to the filesystem
            saveTaxonomy(backup);

            // Session save current taxonomy as a REDO_BACKUP
            workDir.writeObject(sessionID, REDO_BACKUP, current);
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error performing undo.", e);
        }
    }

    /**
     * Redoes the previous undo operation.
     *
     * @throws BusinessException
     */
    public void redo()
        throws BusinessException
    {
        try
        {
            WorkingDirectory workDir = WorkingDirectory.getInstance();
            String sessionID = mLiveSiteContext.getCSClient().getContext().getSessionString();

            // Perform a check to make certain redo is available
            if (!workDir.fileExists(sessionID, REDO_BACKUP))
            {
                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Redo not available.");
            }

            // Retrieve the redo backup of the taxonomy
            TaxonomyXml backup = (TaxonomyXml)
                workDir.readObject(sessionID, REDO_BACKUP);

            // redo relies on backupForUndo to write the current file as the new undo slot and
            // delete the redo slot. It then writes the backup over the file. After edit, undo and
            // redo in turn, the slots read undo=true/redo=false, then undo=false/redo=true, then
            // undo=true/redo=false again.
            String vpath = backup.getVPath();

            // Load the current taxonomy from the file system
            TaxonomyXml current = loadTaxonomy(vpath);

            // Session save current taxonomy as an UNDO_BACKUP
            backupForUndo(current);

            // Save the backed-up taxonomy to the filesystem
            saveTaxonomy(backup);
        }
        catch (BusinessException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Error performing redo.", e);
        }
    }

    /**
     * Returns true if the specified target node may have a child node added at
     * the given index.
     *
     * @param taxonomyVPath
     * @param targetNodeId
     * @param position
     * @return true if the specified target node may have a child node added at
     * the given index
     */
    public boolean isDestinationAllowed(String taxonomyVPath,
        String targetNodeId, int position)
    {
        try
        {
            TaxonomyXml taxXml = loadTaxonomy(taxonomyVPath);

            // A failed load is rethrown as an unchecked BusinessException rather than answering
            // false.
            return taxXml.isDestinationAllowed(targetNodeId, position);
        }
        catch (Exception e)
        {
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Unable to read taxonomy nodes.", e);
        }
    }
}
