package com.melvaza.livesite.model;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.util.VPathHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class Preferences implements Serializable {

	private static final long serialVersionUID = 1L;

	protected final Log mLogger = LogFactory.getLog(this.getClass());

    protected static final String ELEMENT_SITE_MAP = "SiteMap";

    protected static final String ELEMENT_TAXONOMY = "Taxonomy";

    protected static final String ELEMENT_OPTIMOST = "Optimost";

    protected static final String ATTR_OPTIMOST_USER_NAME = "user-name";

    protected static final String ATTR_OPTIMOST_USER_SECRET = "user-secret";

    protected static final String ELEMENT_EDIT_TOOLBAR = "EditToolbar";

    protected static final String ELEMENT_PREVIEW_TOOLBAR = "PreviewToolbar";
    /**
     * The key under which a Preferences object is stored.
     */
    public static final String PREFERENCES_KEY = Preferences.class.getName();

    /**
     * The XML used to build the default preferences instance.
     */
    private static final String DEFAULT_PREFS = "<Preferences>"
            + "  <PageEdit>"
            + "    <GridSize>10</GridSize>"
            + "    <ShowGrid>true</ShowGrid>"
            + "    <SnapToGrid>true</SnapToGrid>"
            + "    <ShowResolutionGuide>true</ShowResolutionGuide>"
            + "    <ShowComponentIconMenu>true</ShowComponentIconMenu>"
            + "    <Pages/>"
            + "  </PageEdit>"
            + "  <MyWorkareas/>"
            + "  <MyWorkInProgressSites/>"
            + "  <ComponentHierarchy/>"
            + "  <TemplateHierarchy/>"
            + "  <ComponentEdit>"
            + "    <ComponentXSL Rows=\"15\" Columns=\"100\"/>"
            + "    <PropertiesXML Rows=\"15\" Columns=\"100\"/>"
            + "    <DataXML Rows=\"15\" Columns=\"100\"/>"
            + "    <ComponentFrameHeight>70%</ComponentFrameHeight>"
            + "    <ComponentDataFrameWidth>70%</ComponentDataFrameWidth>"
            + "  </ComponentEdit>"
            + "  <PageManagementConsole>"
            + "    <ShowConsole>true</ShowConsole>"
            + "    <LockContainers>true</LockContainers>"
            + "  </PageManagementConsole>"
            + "    <PreviewToolbar>true</PreviewToolbar>"
            + "  <EditToolbar>true</EditToolbar>"
            + "  <SiteMap sync=\"\"/>"
            + "  <Taxonomy sync=\"\"/>"
            + "  <PreviewSite last-site-vpath=\"\"/>"
            + "  <Optimost/>"
            + "</Preferences>";


    /**
     * Gets the default system preferences.
     * @return The default system preferences.
     */
    public static Preferences getDefaultPreferences() {
        // Returns a new copy of the shared prototype, so changes made to it do not reach what the
        // no-argument constructor copies from. The prototype is parsed during class
        // initialization, so a bad default document fails class initialization.
        return new Preferences(DEFAULT_PREFERENCES_PROTOTYPE);
    }

    /**
     * A reference to the default preferences.
     */
    protected static final Preferences DEFAULT_PREFERENCES_PROTOTYPE = new Preferences(DEFAULT_PREFS);

    /**
     * The DOM holding the XML descriptor of the user preferences.
     */
    private DOMWrapper mDOM = null;

    /**
     * The user secret for Optimost.
     */
    protected String mOptimostUserSecret;

    /**
     * Constructs a new Preferences instance from the default prototype.
     */
    public Preferences() {
        // Each no-argument instance starts from the shared default prototype and gets its own
        // wrapper.
        this(DEFAULT_PREFERENCES_PROTOTYPE);
    }

    /**
     * Constructs a new Preferences object from the supplied source XML document.
     * @param pSourceDocument The XML document containing the preference data.
     */
    public Preferences(String pSourceDocument) {
        // A parse failure is rethrown as an unchecked RuntimeException with the SAXParseException
        // as its cause, so callers see no checked exception.
        try {
            mDOM = new DOMWrapper(pSourceDocument);
        } catch (SAXParseException e) {
            throw new RuntimeException(e);
        }

        // Makes sure the toolbar elements exist, so the toolbar getters and setters have a node to
        // work on even for documents that lack them.
        initToobarElement();
    }

    /**
     * Constructs a new Preferences object as a copy of the supplied preferences.
     * @param pSourcePrefs The preferences instance that will be copied.
     */
    public Preferences(Preferences pSourcePrefs) {
        // Builds a separate wrapper from the source's DOM wrapper, then makes sure the toolbar
        // elements exist.
        mDOM = new DOMWrapper(pSourcePrefs.mDOM);

        initToobarElement();
    }

    /**
     * The DOM document for this object.
     * @return The DOM document.
     */
    public Document getDocument() {
        return mDOM.getDocument();
    }

    // PageEdit Tab functions
    /**
     * Gets the page edit grid size.
     * @return The grid size.
     */
    public long getGridSize() {
        return mDOM.getNodeLongValue("/Preferences/PageEdit/GridSize");
    }

    /**
     * Sets the page edit grid size.
     * @param pGridSize The grid size to use.
     */
    public void setGridSize(long pGridSize) {
        mDOM.setNodeValue("/Preferences/PageEdit/GridSize", pGridSize);
    }

    /**
     * Gets the show edit grid flag. True indicates that the edit grid should be displayed false indicates that it should not.
     * @return True if the grid is displayed, false otherwise.
     */
    public boolean getShowGrid() {
        return mDOM.getNodeBooleanValue("/Preferences/PageEdit/ShowGrid");
    }

    /**
     * Sets the show edit grid flag.
     * @param pShowGrid If true the grid is displayed, if false it is not.
     */
    public void setShowGrid(boolean pShowGrid) {
        mDOM.setNodeValue("/Preferences/PageEdit/ShowGrid", pShowGrid);
    }

    /**
     * Gets the snap page components to the grid flag. True indicates that when a page component is positioned or sized on the page that it's location and size
     * will be adjusted to align with grid boundaries.
     * @return True indicates that components will be snapped to the grid lines, false indicates that they ahould not.
     */
    public boolean getSnapComponentsToGrid() {
        return mDOM.getNodeBooleanValue("/Preferences/PageEdit/SnapToGrid");
    }

    /**
     * Sets the snap to grid preference.
     * @param pSnapComponentsToGrid If true page components will be snapped to the grid lines, otherwise they will not.
     */
    public void setSnapComponentsToGrid(boolean pSnapComponentsToGrid) {
        mDOM.setNodeValue("/Preferences/PageEdit/SnapToGrid", pSnapComponentsToGrid);
    }

    /**
     * Gets the show resolution guide line flag. True indicates that the resolution lines are displayed, false indicates that they are not.
     * @return True if resolution lines should be displayed, false otherwise.
     */
    public boolean getShowResolutionGuideLines() {
        return mDOM.getNodeBooleanValue("/Preferences/PageEdit/ShowResolutionGuide");
    }

    /**
     * Sets the show resolution guide lines preference.
     * @param pShowResolutionGuideLines flag indicating that resolution guide lines should be displayed.
     */
    public void setShowResolutionGuideLines(boolean pShowResolutionGuideLines) {
        mDOM.setNodeValue("/Preferences/PageEdit/ShowResolutionGuide", pShowResolutionGuideLines);
    }

    // ComponentEdit Tab functions
    /**
     * Gets the XSL textarea control rows setting.
     * @return The number of rows displayed in the text area.
     */
    public String getComponentXSLTextareaRows() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/ComponentXSL", "Rows");
    }

    /**
     * Sets the XSL textarea control rows.
     * @param pComponentXSLTextareaRows The number of rows to display in the text area.
     */
    public void setComponentXSLTextareaRows(String pComponentXSLTextareaRows) {
        mDOM.setAttribute("/Preferences/ComponentEdit/ComponentXSL", "Rows", pComponentXSLTextareaRows);
    }

    /**
     * Gets the XSL textarea control columns setting.
     * @return The number of columns displayed in the text area.
     */
    public String getComponentXSLTextareaColumns() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/ComponentXSL", "Columns");
    }

    /**
     * Sets the XSL textarea control columns.
     * @param pComponentXSLTextareaColumns The number of columns to display in the text area.
     */
    public void setComponentXSLTextareaColumns(String pComponentXSLTextareaColumns) {
        mDOM.setAttribute("/Preferences/ComponentEdit/ComponentXSL", "Columns", pComponentXSLTextareaColumns);
    }

    /**
     * Gets the properties XML textarea control rows setting.
     * @return The number of rows displayed in the text area.
     */
    public String getPropertiesXMLTextareaRows() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/PropertiesXML", "Rows");
    }

    /**
     * Sets the properties XML textarea control rows.
     * @param pPropertiesXMLTextareaRows The number of rows to display in the text area.
     */
    public void setPropertiesXMLTextareaRows(String pPropertiesXMLTextareaRows) {
        mDOM.setAttribute("/Preferences/ComponentEdit/PropertiesXML", "Rows", pPropertiesXMLTextareaRows);
    }

    /**
     * Gets the properties XML textarea control columns setting.
     * @return The number of columns displayed in the text area.
     */
    public String getPropertiesXMLTextareaColumns() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/PropertiesXML", "Columns");
    }

    /**
     * Sets the properties XML textarea control columns.
     * @param pPropertiesXMLTextareaColumns The number of columns to display in the text area.
     */
    public void setPropertiesXMLTextareaColumns(String pPropertiesXMLTextareaColumns) {
        mDOM.setAttribute("/Preferences/ComponentEdit/PropertiesXML", "Columns", pPropertiesXMLTextareaColumns);
    }

    /**
     * Gets the data XML textarea control rows setting.
     * @return The number of rows displayed in the text area.
     */
    public String getDataXMLTextareaRows() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/DataXML", "Rows");
    }

    /**
     * Sets the data XML textarea control rows.
     * @param pDataXMLTextareaRows The number of rows to display in the text area.
     */
    public void setDataXMLTextareaRows(String pDataXMLTextareaRows) {
        mDOM.setAttribute("/Preferences/ComponentEdit/DataXML", "Rows", pDataXMLTextareaRows);
    }

    /**
     * Gets the data XML textarea control columns setting.
     * @return The number of columns displayed in the text area.
     */
    public String getDataXMLTextareaColumns() {
        return mDOM.getAttribute("/Preferences/ComponentEdit/DataXML", "Columns");
    }


    /**
     * Sets the data XML textarea control columns.
     * @param pDataXMLTextareaColumns The number of columns to display in the text area.
     */
    public void setDataXMLTextareaColumns(String pDataXMLTextareaColumns) {
        mDOM.setAttribute("/Preferences/ComponentEdit/DataXML", "Columns", pDataXMLTextareaColumns);
    }

    /**
     * Gets the height of top frame in the component editor with respect to the parent frame holding it.
     * @return the height of top frame.
     */
    public String getComponentFrameHeight() {
        return mDOM.getNodeValue("/Preferences/ComponentEdit/ComponentFrameHeight");
    }

    /**
     * Sets the height of top frame in the component editor with respect to the parent frame holding it.
     * @param pFrameHeight the height of top frame.
     */
    public void setComponentFrameHeight(String pFrameHeight) {
        mDOM.setNodeValue("/Preferences/ComponentEdit/ComponentFrameHeight", pFrameHeight);
    }

    /**
     * Gets the width of the right frame in the component editor data tab with respect to the parent frame holding it.
     * @return the width of the data right frame.
     */
    public String getComponentDataFrameWidth() {
        return mDOM.getNodeValue("/Preferences/ComponentEdit/ComponentDataFrameWidth");
    }

    /**
     * Sets the width of the right frame in the component editor data tab with respect to the parent frame holding it.
     * @param pFrameWidth the width of the right frame.
     */
    public void setComponentDataFrameWidth(String pFrameWidth) {
        mDOM.setNodeValue("/Preferences/ComponentEdit/ComponentDataFrameWidth", pFrameWidth);
    }

    /**
     * Gets the page management console width.
     * @return The console width.
     */
    public String getPageManagementConsoleWidth() {
        // The default document has no Width element under PageManagementConsole.
        return mDOM.getNodeValue("/Preferences/PageManagementConsole/Width");
    }


    /**
     * Sets the page management console width.
     * @param pDataXMLTextareaColumns The console width.
     */
    public void setPageManagementConsoleWidth(String pDataXMLTextareaColumns) {
        mDOM.setNodeValue("/Preferences/PageManagementConsole/Width", pDataXMLTextareaColumns);
    }

    /**
     * Gets the page management console height.
     * @return The console height.
     */
    public String getPageManagementConsoleHeight() {
        // The default document has no Height element under PageManagementConsole.
        return mDOM.getNodeValue("/Preferences/PageManagementConsole/Height");
    }


    /**
     * Sets the page management console height.
     * @param pDataXMLTextareaColumns The console height.
     */
    public void setPageManagementConsoleHeight(String pDataXMLTextareaColumns) {
        mDOM.setNodeValue("/Preferences/PageManagementConsole/Height", pDataXMLTextareaColumns);
    }

    /**
     * Gets the show page management console setting.
     * @return The show console setting.
     */
    public String getShowPageManagementConsole() {
        return mDOM.getNodeValue("/Preferences/PageManagementConsole/ShowConsole");
    }


    /**
     * Sets the show page management console setting.
     * @param pDataXMLTextareaColumns The show console setting.
     */
    public void setShowPageManagementConsole(String pDataXMLTextareaColumns) {
        mDOM.setNodeValue("/Preferences/PageManagementConsole/ShowConsole", pDataXMLTextareaColumns);
    }


    /**
     * Sets the Preview Toolbar value
     * @param pValue The preview toolbar setting.
     */
    public void setPreviwToolbar(String pValue){
    	mDOM.setNodeValue("/Preferences/PreviewToolbar", pValue);
    }

    public String getPreviewToolbar(){
    	return mDOM.getNodeValue("/Preferences/PreviewToolbar");
    }

    /**
     * Sets the Edit Toolbar value
     * @param pValue The edit toolbar setting.
     */
    public void setEditToolbar(String pValue){
    	mDOM.setNodeValue("/Preferences/EditToolbar", pValue);
    }

    public String getEditToolbar(){
    	return mDOM.getNodeValue("/Preferences/EditToolbar");
    }

    /**
     * Gets the lock containers setting of the page management console.
     * @return The lock containers setting.
     */
    public String getLockContainers() {
        return mDOM.getNodeValue("/Preferences/PageManagementConsole/LockContainers");
    }


    /**
     * Sets the lock containers setting of the page management console.
     * @param pDataXMLTextareaColumns The lock containers setting.
     */
    public void setLockContainers(String pDataXMLTextareaColumns) {
        mDOM.setNodeValue("/Preferences/PageManagementConsole/LockContainers", pDataXMLTextareaColumns);
    }

 // ComponentTree tab functions

    /**
     * Saves the vpaths of expanded component tree nodes, replacing the previously saved ones.
     * @param pExpandedNodeIds A list of vpaths of expanded nodes.
     */
    public void setComponentTreePreference(List<String> pExpandedNodeIds) {
        // The whole hierarchy element is replaced, so earlier vpaths not in the list are dropped.
        // List order becomes document order, which the getter returns unchanged.
        Node oldComponentTree = mDOM.selectSingleNode("/Preferences/ComponentHierarchy");
        Element newComponentTree = mDOM.createElement("ComponentHierarchy");
        Iterator<String> iter = pExpandedNodeIds.iterator();
        while (iter.hasNext()) {
            String vpath = iter.next();
            Node vpathNode = mDOM.createElement("VPath");
            mDOM.setNodeValue(vpathNode, ".", vpath);
            newComponentTree.appendChild(vpathNode);
        }
        mDOM.replaceChild(newComponentTree, oldComponentTree);
    }

    /**
     * Gets the list of expanded component tree nodes
     * @return The list of vpaths of expanded nodes.
     */
    public List getComponentTreePreference() {
        NodeList vpathNodes = mDOM.selectNodes("/Preferences/ComponentHierarchy/VPath");
        List vpaths = new ArrayList(vpathNodes.getLength());

        for (int cnt = 0; cnt < vpathNodes.getLength(); cnt++) {
            vpaths.add(mDOM.getNodeValue(vpathNodes.item(cnt), "."));
        }

        return vpaths;
    }

    // PageManagementConsole Tab functions

    /**
     * Saves the expand state of nodes under a given preference element, replacing it or appending it to the document element if absent.
     * @param expandedVPaths A map of vpaths to their expanded state.
     * @param preferenceNodeName The name of the preference element under which to save the node info.
     * @param vPathNodeName The name of the element created for each vpath.
     */
    protected void setExpandCollapsePreference(Map<String, Boolean> expandedVPaths, String preferenceNodeName, String vPathNodeName) {
        // The element is rebuilt from the map alone, so vpaths left out of the map are dropped
        // from the stored preference. Each map value must be non-null, because toString is called
        // on it.
        Node oldPreferenceNode = mDOM.selectSingleNode("/Preferences/" + preferenceNodeName);
        Element newPreferenceNode = mDOM.createElement(preferenceNodeName);

        Iterator<Map.Entry<String, Boolean>> iter = expandedVPaths.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Boolean> entry = iter.next();
            String vPath = entry.getKey();
            Boolean expanded = entry.getValue();
            Node vPathNode = mDOM.createElement(vPathNodeName);
            mDOM.setNodeValue(vPathNode, ".", vPath);
            mDOM.setAttribute(vPathNode, ".", "expanded", expanded.toString());
            newPreferenceNode.appendChild(vPathNode);
        }
        // Documents lacking this element get it appended to the document element instead of having
        // it replaced.
        if (oldPreferenceNode != null) {
            mDOM.replaceChild(newPreferenceNode, oldPreferenceNode);
        } else {
            mDOM.appendChild(newPreferenceNode, mDOM.getDocumentElement());
        }
    }

    /**
     * Gets the expand state of the nodes saved under a given preference element.
     * @param preferenceNodeName The name of the preference element holding the node info.
     * @param vPathNodeName The name of the element of each vpath.
     * @return A map of vpaths to their expanded state.
     */
    protected Map<String, Boolean> getExpandCollapsePreference(String preferenceNodeName, String vPathNodeName) {

        // An expanded attribute that is missing, or anything other than "true" in any letter case,
        // reads as false. The HashMap does not keep document order, and for a duplicate vpath the
        // last entry wins.
        NodeList vPathNodes = mDOM.selectNodes("/Preferences/" + preferenceNodeName + "/" + vPathNodeName);
        Map<String, Boolean> expandedVPaths = new HashMap<String, Boolean>();

        for (int i = 0; i < vPathNodes.getLength(); i++) {
            Node vPathNode = vPathNodes.item(i);
            String areaVPath = mDOM.getNodeValue(vPathNode, ".");
            Boolean expanded = Boolean.valueOf(mDOM.getAttribute(vPathNode, ".", "expanded"));

            expandedVPaths.put(areaVPath, expanded);
        }

        return expandedVPaths;
    }

    /**
     * Saves the expand state of Workareas in the MyWorkareas preference.
     * @param expandedWorkareas A map of workarea vpaths to their expanded state.
     */
    public void setMyWorkareasPreference(Map<String, Boolean> expandedWorkareas) {
        setExpandCollapsePreference(expandedWorkareas, "MyWorkareas", "Workarea");
    }

    /**
     * Returns the expand state of Workareas in the MyWorkareas preference.
     * @return A map of workarea vpaths to their expanded state.
     */
    public Map<String, Boolean> getMyWorkareasPreference() {
        return getExpandCollapsePreference("MyWorkareas", "Workarea");
    }

    /**
     * Saves the expand state of Sites in the MyWorksInProgress preference.
     * @param expandedSites A map of site vpaths to their expanded state.
     */
    public void setMyWorksInProgressPreference(Map<String, Boolean> expandedSites) {
        setExpandCollapsePreference(expandedSites, "MyWorkInProgressSites", "Site");
    }

    /**
     * Returns the expand state of Sites in the MyWorksInProgress preference.
     * @return A map of site vpaths to their expanded state.
     */
    public Map<String, Boolean> getMyWorksInProgressPreference() {
        return getExpandCollapsePreference("MyWorkInProgressSites", "Site");
    }

    // Lock and Unlock pages

    /*
      <PageEdit>
      <Pages>
      <page vpath="" edit-mode=""/>
      </Pages>
      </PageEdit>
     */
    protected Element getPageEditPagesRoot() {
        // Creates the Pages container under PageEdit on first use.
        Element node = (Element) mDOM.selectSingleNode("/Preferences/PageEdit/Pages");
        if (null == node) {
            node = mDOM.createElement("Pages");
            mDOM.appendChild("/Preferences/PageEdit", node);
        }
        return node;
    }

    /**
     * A missing page entry is created, so repeated calls for one page update one element. Any
     * value of lockState other than true is stored as "unlock".
     */
    public void setPageLockedState(String pageVPath, boolean lockState) {
        String escPath = StringEscapeUtils.escapeXml(pageVPath);
        Element root = getPageEditPagesRoot();
        Element node = (Element) mDOM.selectSingleNode(root, "page[@vpath='" + escPath + "']");
        if (null == node) {
            node = mDOM.createElement("page");
            mDOM.setAttribute(node, ".", "vpath", pageVPath);
            mDOM.appendChild(root, ".", node);
        }
        String editMode = "unlock";
        if (lockState) {
            editMode = "lock";
        }
        mDOM.setAttribute(node, ".", "edit-mode", editMode);
    }

    /**
     * A page with no entry, or with any edit-mode other than "lock", reads as unlocked. The Pages
     * element is created if absent, so this getter may change the document.
     */
    public boolean getPageLockedState(String pageVPath) {
        String escPath = StringEscapeUtils.escapeXml(pageVPath);
        Element node = (Element) mDOM.selectSingleNode(getPageEditPagesRoot(), "page[@vpath='" + escPath + "']");
        if (null != node) {
            if ("lock".equals(mDOM.getAttribute(node, ".", "edit-mode"))) {
                return true;
            }
        }
        return false;
    }
    // Lock and Unlock pages ---//

    // Last used site for assets

    /**
     * <PreviewSite last-site-vpath="">
     *  <site-vpath asset-vpath="">site vpath</site-vpath>
     * </PreviewSite>
     */
    protected Element getPreviewSiteRoot() {
        // Creates the element with an empty last-site-vpath when it is missing, so the attribute
        // is present before anything reads it.
        Element node = (Element) mDOM.selectSingleNode("/Preferences/PreviewSite");
        if (null == node) {
            node = mDOM.createElement("PreviewSite");
            mDOM.setAttribute(node, ".", "last-site-vpath", "");
            mDOM.appendChild("/Preferences", node);
        }
        return node;
    }

    protected String getPreviewSiteVPath() {
        return mDOM.getAttribute(getPreviewSiteRoot(), ".", "last-site-vpath");
    }

    public String getPreviewSiteVPath(String assetVPath) {
        return getPreviewSiteVPath(assetVPath, false);
    }

    /**
     * Entries are keyed by the getVPathNoServer form of the asset vpath, the same form the setter
     * stores, so both sides agree. With no entry, templates get null and other assets fall back to
     * the last site used for any asset.
     */
    public String getPreviewSiteVPath(String assetVPath, boolean isTemplate) {
        String siteVPath;
        String vpath = VPathHelper.getVPathNoServer(assetVPath);
        String escPath = StringEscapeUtils.escapeXml(vpath);
        Element node = (Element) mDOM.selectSingleNode(getPreviewSiteRoot(), "site-vpath[@asset-vpath='" + escPath + "']");
        if (null == node) {
            siteVPath = (isTemplate) ? null : getPreviewSiteVPath();
        } else {
            siteVPath = mDOM.getNodeValue(node, ".");
        }
        return siteVPath;
    }

    /**
     * Every save also becomes the last-site fallback that the getter returns for assets without
     * their own entry.
     */
    public void setPreviewSiteVPath(String assetVPath, String siteVPath) {
        String vpath = VPathHelper.getVPathNoServer(assetVPath);
        String escPath = StringEscapeUtils.escapeXml(vpath);
        Element root = getPreviewSiteRoot();
        mDOM.setAttribute(root, ".", "last-site-vpath", siteVPath);
        Element node = (Element) mDOM.selectSingleNode(root, "site-vpath[@asset-vpath='" + escPath + "']");
        if (null == node) {
            node = mDOM.createElement("site-vpath");
            mDOM.setAttribute(node, ".", "asset-vpath", vpath);
            mDOM.appendChild(root, ".", node);
        }
        mDOM.setNodeValue(node, ".", siteVPath);
    }
    // Last used site for assets ---//

    // Tree utilities
    protected Element getTreeRoot(String treeRootName) {
        // Creates the tree root on first use with a fresh sync id and purge set to false. Every
        // tree helper except containsTreeNode goes through this, so even getters may add the
        // element to the document.
        Element node = (Element) mDOM.selectSingleNode("/Preferences/" + treeRootName);
        if (null == node) {
            node = mDOM.createElement(treeRootName);
            mDOM.setAttribute(node, ".", "sync", UniqueIDGenerator.newStringID36());
            mDOM.setAttribute(node, ".", "purge", "false");
            mDOM.appendChild("/Preferences", node);
        }
        return node;
    }

    protected String getTreeRootSyncId(String treeRootName) {
        return mDOM.getAttribute(getTreeRoot(treeRootName), ".", "sync");
    }

    /**
     * Replacing the root id means every node stamped with the old id no longer matches it on the
     * next syncTree.
     */
    protected String newTreeRootSyncId(String treeRootName) {
        String syncId = UniqueIDGenerator.newStringID36();
        mDOM.setAttribute(getTreeRoot(treeRootName), ".", "sync", syncId);
        return syncId;
    }

    /**
     * Creates the tree container and the node entry if they are absent, so repeated calls for one
     * id update one element rather than adding more.
     */
    protected void setTreeNodeSyncId(String treeRootName, String nodeId, String synchronizationId) {
        Element root = getTreeRoot(treeRootName);
        Element tree = (Element) mDOM.selectSingleNode(root, "tree");
        if (null == tree) {
            tree = mDOM.createElement("tree");
            mDOM.appendChild(root, ".", tree);
        }
        Element node = (Element) mDOM.selectSingleNode(tree, "node[@id='" + nodeId + "']");
        if (null == node) {
            node = mDOM.createElement("node");
            mDOM.setAttribute(node, ".", "id", nodeId);
            mDOM.appendChild(tree, ".", node);
        }
        mDOM.setAttribute(node, ".", "sync", synchronizationId);
    }

    protected void setTreePurge(String treeRootName, boolean doPurge) {
        mDOM.setAttribute(getTreeRoot(treeRootName), ".", "purge", doPurge);
    }

    /**
     * Anything other than exactly "true", including a missing attribute, means no purge.
     */
    protected boolean doTreePurge(String treeRootName) {
        return "true".equals(mDOM.getAttribute(getTreeRoot(treeRootName), ".", "purge"));
    }

    /**
     * An open node records the root's current sync id, which is the value syncTree keeps. A shut
     * node records the empty string instead, which syncTree drops whenever that differs from the
     * root id.
     */
    protected void setTreeNodeOpen(String treeRootName, String nodeId) {
        setTreeNodeSyncId(treeRootName, nodeId, getTreeRootSyncId(treeRootName));
    }

    protected void setTreeNodeShut(String treeRootName, String nodeId) {
        setTreeNodeSyncId(treeRootName, nodeId, "");
    }

    /**
     * Only checks the document and never creates the root. An entry counts whether the node is
     * open or shut.
     */
    protected boolean containsTreeNode(String treeRootName, String nodeId) {
        Node node = mDOM.selectSingleNode("/Preferences/" + treeRootName + "/tree/node[@id='" + nodeId + "']");
        return (null != node);
    }

    /**
     * Each tree keeps a single view-children element, so a new id replaces the previous one.
     */
    protected void setTreeViewChildren(String treeRootName, String nodeId) {
        Element node = (Element) mDOM.selectSingleNode(getTreeRoot(treeRootName), "view-children");
        if (null == node) {
            node = mDOM.createElement("view-children");
            mDOM.appendChild(getTreeRoot(treeRootName), ".", node);
        }
        mDOM.setAttribute(node, ".", "id", nodeId);
    }

    /**
     * Returns the empty string when no view-children element has been stored yet.
     */
    protected String getTreeViewChildren(String treeRootName) {
        Node node = mDOM.selectSingleNode(getTreeRoot(treeRootName), "view-children");
        if (node != null) {
            return mDOM.getAttribute(node, ".", "id");
        }
        return "";
    }

    protected void setTreeViewDetails(String treeRootName, String nodeId) {
        Element node = (Element) mDOM.selectSingleNode(getTreeRoot(treeRootName), "view-details");
        if (null == node) {
            node = mDOM.createElement("view-details");
            mDOM.appendChild(getTreeRoot(treeRootName), ".", node);
        }
        mDOM.setAttribute(node, ".", "id", nodeId);
    }

    /**
     * Returns the empty string when no view-details element has been stored yet.
     */
    protected String getTreeViewDetails(String treeRootName) {
        Node node = mDOM.selectSingleNode(getTreeRoot(treeRootName), "view-details");
        if (node != null) {
            return mDOM.getAttribute(node, ".", "id");
        }
        return "";
    }

    /**
     * Rebuilds the tree entry list so it holds only nodes still open under the current root sync
     * id, then stamps the survivors with a fresh id. Ids are collected into a TreeMap so they are
     * walked in sorted string order, which puts every id after the ids that are its prefixes.
     */
    protected void syncTree(String treeRootName) {
        SortedMap<String, String> map = new TreeMap<String, String>();
        NodeList nodes = mDOM.selectNodes(getTreeRoot(treeRootName), "tree/node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            String id = mDOM.getAttribute(node, ".", "id");
            String sync = mDOM.getAttribute(node, ".", "sync");
            map.put(id, sync);
        }

        String rootSync = getTreeRootSyncId(treeRootName);
        String lastShutId = null;
        boolean inSync = true;
        Set<String> keys = map.keySet();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            // Worked example with root id R: 1(R), 1:0:(other), 1:0:5:(R), 1:1:(R) sort as 1, 1:0:,
            // 1:0:5:, 1:1:. Here 1 is kept, 1:0: is dropped and remembered, 1:0:5: is dropped
            // because it starts with 1:0:, and 1:1: is kept.
            String id = iter.next();
            String sync = map.get(id);
            // Drops any id that continues the last dropped id after the ":" that ends a node's id,
            // whatever its own sync value, so an open sibling whose id only starts the same (1 and
            // 10) is kept.
            if (null != lastShutId && id.startsWith(StringUtils.appendIfMissing(lastShutId, ":"))) {
                // Removing through the key-set iterator also removes the entry from the map, so
                // keys holds only the survivors when the tree is rebuilt below.
                iter.remove();
                inSync = false;
                continue;
            }
            // A node whose sync differs from the root id was shut or left over from an earlier
            // round. It is dropped and becomes the prefix for the ids that follow it.
            if (!sync.equals(rootSync)) {
                iter.remove();
                inSync = false;
                if (null != lastShutId && id.startsWith(StringUtils.appendIfMissing(lastShutId, ":"))) {
                    continue;
                }
                lastShutId = id;
            }
        }

        // The list is written back only when something was dropped or a purge was requested, so an
        // already consistent tree keeps its current sync ids.
        if (doTreePurge(treeRootName) || !inSync) {
            Node treeRoot = getTreeRoot(treeRootName);
            Node tree = mDOM.removeChild(treeRoot, "tree");
            tree = mDOM.createElement("tree");
            mDOM.appendChild(treeRoot, ".", tree);
            // The root gets a new id before the nodes are recreated, so every survivor is stamped
            // with the same value the root now holds.
            String newSyncId = newTreeRootSyncId(treeRootName);
            // This still reads the purge flag from before the rebuild. Purging clears each kept
            // node's sync instead of stamping the new root id, and resets the flag so the purge
            // applies to one sync only.
            if (doTreePurge(treeRootName)) {
                newSyncId = "";
                setTreePurge(treeRootName, false);
            }
            iter = keys.iterator();
            while (iter.hasNext()) {
                String id = iter.next();
                Node node = mDOM.createElement("node");
                mDOM.setAttribute(node, ".", "id", id);
                mDOM.appendChild(tree, ".", node);
                mDOM.setAttribute(node, ".", "sync", newSyncId);
            }
        }
    }
    // Tree utilities ---//

    // Site Map Tab functions

    /**
     * Gets the Site Map tree root element, creating it if it does not exist.
     */
    protected Element getSiteMapRoot() {
        return getTreeRoot(ELEMENT_SITE_MAP);
    }

    public void setSiteMapPurge(boolean doPurge) {
        setTreePurge(ELEMENT_SITE_MAP, doPurge);
    }

    public boolean doSiteMapPurge() {
        return doTreePurge(ELEMENT_SITE_MAP);
    }

    public void setSiteMapNodeOpen(String nodeId) {
        setTreeNodeOpen(ELEMENT_SITE_MAP, nodeId);
    }

    public void setSiteMapNodeShut(String nodeId) {
        setTreeNodeShut(ELEMENT_SITE_MAP, nodeId);
    }

    public boolean containsSiteMapNode(String nodeId) {
        return containsTreeNode(ELEMENT_SITE_MAP, nodeId);
    }

    public void setSiteMapViewChildren(String nodeId) {
        setTreeViewChildren(ELEMENT_SITE_MAP, nodeId);
    }

    public String getSiteMapViewChildren() {
        return getTreeViewChildren(ELEMENT_SITE_MAP);
    }

    public void setSiteMapViewDetails(String nodeId) {
        setTreeViewDetails(ELEMENT_SITE_MAP, nodeId);
    }

    public String getSiteMapViewDetails() {
        return getTreeViewDetails(ELEMENT_SITE_MAP);
    }

    public void syncSiteMapTree() {
        syncTree(ELEMENT_SITE_MAP);
    }

    // Site Map Tab functions ---//

    // Taxonomy Tab functions

    /**
     * Gets the Taxonomy tree root element, creating it if it does not exist.
     */
    protected Element getTaxonomyRoot() {
        return getTreeRoot(ELEMENT_TAXONOMY);
    }

    public void setTaxonomyPurge(boolean doPurge) {
        setTreePurge(ELEMENT_TAXONOMY, doPurge);
    }

    public boolean doTaxonomyPurge() {
        return doTreePurge(ELEMENT_TAXONOMY);
    }

    public void setTaxonomyNodeOpen(String nodeId) {
        setTreeNodeOpen(ELEMENT_TAXONOMY, nodeId);
    }

    public void setTaxonomyNodeShut(String nodeId) {
        setTreeNodeShut(ELEMENT_TAXONOMY, nodeId);
    }

    public boolean containsTaxonomyNode(String nodeId) {
        return containsTreeNode(ELEMENT_TAXONOMY, nodeId);
    }

    public void setTaxonomyViewChildren(String nodeId) {
        setTreeViewChildren(ELEMENT_TAXONOMY, nodeId);
    }

    public String getTaxonomyViewChildren() {
        return getTreeViewChildren(ELEMENT_TAXONOMY);
    }

    public void setTaxonomyViewDetails(String nodeId) {
        setTreeViewDetails(ELEMENT_TAXONOMY, nodeId);
    }

    public String getTaxonomyViewDetails() {
        return getTreeViewDetails(ELEMENT_TAXONOMY);
    }

    public void syncTaxonomyTree() {
        syncTree(ELEMENT_TAXONOMY);
    }

    // Taxonomy Tab functions ---//

    protected Element getOptimostRoot() {
        // Creates the element on first use with both attributes set to the empty string, so later
        // reads find the attributes present.
        Element root = (Element) mDOM.selectSingleNode("/Preferences/" + ELEMENT_OPTIMOST);
        if (root == null) {
            root = mDOM.createElement(ELEMENT_OPTIMOST);
            mDOM.appendChild("/Preferences", root);
            root.setAttribute(ATTR_OPTIMOST_USER_NAME, "");
            root.setAttribute(ATTR_OPTIMOST_USER_SECRET, "");
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("getOptimostRoot: created new optimost element in user preferences.");
            }
        }
        return root;
    }

    public String getOptimostUserName() {
        return getOptimostRoot().getAttribute(ATTR_OPTIMOST_USER_NAME);
    }

    public void setOptimostUserName(String userName) {
        // A null or empty user name is stored as the empty string, so the attribute is never
        // removed.
        getOptimostRoot().setAttribute(ATTR_OPTIMOST_USER_NAME, StringUtils.isNotEmpty(userName) ? userName : "");
    }

    public String getOptimostUserSecret() {
        return getOptimostRoot().getAttribute(ATTR_OPTIMOST_USER_SECRET);
    }

    public void setOptimostUserSecret(String userSecret) {
        // A null or empty secret is stored as the empty string, like the user name.
        getOptimostRoot().setAttribute(ATTR_OPTIMOST_USER_SECRET, StringUtils.isNotEmpty(userSecret) ? userSecret : "");
    }

    // Toolbar

    protected void initToobarElement(){
        // Missing toolbar elements are appended empty, directly under the document element.
        Element editToolbar = (Element) mDOM.selectSingleNode("/Preferences/" + ELEMENT_EDIT_TOOLBAR);
        if(editToolbar == null){
            editToolbar = mDOM.createElement(ELEMENT_EDIT_TOOLBAR);
            mDOM.appendChild("/Preferences", editToolbar);
        }
        Element previewToolbar = (Element) mDOM.selectSingleNode("/Preferences/" + ELEMENT_PREVIEW_TOOLBAR);
        if(previewToolbar == null){
            previewToolbar = mDOM.createElement(ELEMENT_PREVIEW_TOOLBAR);
            mDOM.appendChild("/Preferences", previewToolbar);
        }
    }


    // Utilities
    /**
     * Gets the preference data as an XML document.
     * @return The XML document.
     */
    public String toXML() {
        return mDOM.toString();
    }

    /**
     * Gets a string description of the Preferences object.
     * @return A string description.
     */
    @Override
    public String toString() {
        // The class name is followed directly by the XML, with no separator between them.
        StringBuffer buff = new StringBuffer();
        buff.append(getClass().getName());
        buff.append(mDOM.toString());
        return buff.toString();
    }

    /**
     * Returns the live wrapper, so changes made through it act directly on this object's
     * preferences.
     */
    public DOMWrapper getPreferenceDom(){
    	return mDOM;
    }

}
