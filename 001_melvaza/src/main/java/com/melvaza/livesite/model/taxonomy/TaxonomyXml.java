package com.melvaza.livesite.model.taxonomy;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.nodetree.NodeTreeOperation;
import com.melvaza.livesite.model.nodetree.NodeTreeXml;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.util.VPathHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Xml implementation for the taxonomy entity.
 */
public class TaxonomyXml extends NodeTreeXml {
    /** serialization id. */
    private static final long serialVersionUID = 1L;

    /** The Constant ID_CATEGORIES. */
    public static final String ID_CATEGORIES = "1001";

    /** The Constant ID_TYPES. */
    public static final String ID_TYPES = "1000";

    /**
     * Creates the default taxonomy xml document.
     * 
     * @return default document
     */
    protected static Document getDefaultXml() {
        Document doc = Dom4jUtils.newDocument();

        Element root = doc.addElement("area");
        // newId() is called on every invocation, so each default document gets a different root
        // id.
        root.addAttribute("id", newId());
        root.addAttribute("Version", "3.1.1.0");

        return doc;
    }

    /**
     * Constructor given document.
     * 
     * @param document xml document
     * @param vPath virtual path
     */
    public TaxonomyXml(Document document, String vPath) {
        super(document, vPath);
    }

    /**
     * create a new TaxonomyXml.
     * 
     * @param document xml document
     * @param vPath virtual path
     */
    public TaxonomyXml(String document, String vPath) {
        super(document, vPath);
    }

    /**
     * create a new TaxonomyXml.
     * 
     * @param vPath virtual path
     */
    public TaxonomyXml(String vPath) {
        // Each instance built from a vpath alone gets its own fresh default document.
        super(getDefaultXml(), vPath);
    }

    /**
     * create an initial taxonomy.
     * 
     * @param id initial taxonomy id
     * @param label label on the taxonomy
     * @param description of the taxonomy
     */
    public void createInitialTaxonomy(String id, String label, String description) {
        NodeTreeNode details = new NodeTreeNode();
        details.setName(label);
        details.setDescription(description);
        // An initial taxonomy always accepts children. updateDetails also forces allow-children to
        // true.
        details.setAllowChildren(true);

        NodeTreeOperation op = new CreateInitialTaxonomyOperation(details, id);
        // Runs at once with the given id, and nothing checks for an existing taxonomy with that
        // id. Calling this twice adds two elements with the same id, and getTaxonomy then returns
        // the first one.
        op.execute();
    }

    /**
     * Checks if is taxonomy id.
     * 
     * @param uiId taxonomy id
     * @return true if id is correct
     */
    protected boolean isTaxonomyId(String uiId) {
        return isTreeId(uiId);
    }

    /**
     * Gets the taxonomy ui id.
     * 
     * @param uiId id of taxonomy
     * @return taxonomy id
     */
    protected String getTaxonomyUiId(String uiId) {
        return getTreeUiId(uiId);
    }

    /**
     * Gets the taxonomy.
     * 
     * @param id taxonomy id
     * @return taxonomy Element
     */
    protected Element getTaxonomy(String id) {
        // compare ids directly instead of building an XPath from the id
        String wanted = String.valueOf(id);
        // "//taxonomy" searches the whole document, not just the root's children. The first match
        // in document order wins, and null is returned when nothing matches.
        Iterator it = mDocument.selectNodes("//taxonomy").iterator();
        while (it.hasNext()) {
            Element taxonomy = (Element) it.next();
            if (wanted.equals(taxonomy.attributeValue("id"))) {
                return taxonomy;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.melvaza.livesite.model.nodetree.NodeTreeXml#getElement(java.lang.String)
     */
    protected Element getElement(String uiId) {
        // The checks run in order: document root first, then taxonomy ids, then the generic node
        // lookup in the superclass.
        if (isDocRootId(uiId))
            return getDocument().getRootElement();

        if (isTaxonomyId(uiId)) {
            // May return null when no taxonomy element carries the normalized id.
            return getTaxonomy(getNormalId(uiId));
        }

        return super.getElement(uiId);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.melvaza.livesite.model.nodetree.NodeTreeXml#createUiCopy(org.dom4j.Element,
     *      java.lang.String)
     */
    protected Element createUiCopy(Element element, String parentId) {
        // Taxonomy elements go through createTaxonomyUiCopy so that it can be overridden on its
        // own; right now it builds the same copy as a plain node.
        if ("taxonomy".equals(element.getName()))
            return createTaxonomyUiCopy(element, parentId);

        return super.createUiCopy(element, parentId);
    }

    /**
     * Creates a ui-ready copy of a taxonomy Element.
     * 
     * @param element taxonomy Element
     * @param parentId id of the parent of the taxonomy
     * @return new copy of the Element
     */
    protected Element createTaxonomyUiCopy(Element element, String parentId) {
        return createNodeUiCopy(element, parentId);
    }

    /**
     * Re-ids all nodes in the xml.
     * 
     * @param helper ReIdHelper to use for re-ids.
     */
    public void reIdAllNodes(ReIdHelper helper) {
        // Only node elements that have an id are re-id'd. The area root and the taxonomy elements
        // keep their ids.
        List nodes = mDocument.selectNodes("//node[@id]");
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            Element node = (Element) it.next();
            String oldId = node.attributeValue("id");
            // The value returned by the helper, not the freshly generated id, is what gets written
            // back.
            String newId = helper.rememberNewId(oldId, UniqueIDGenerator.newStringID36());
            node.addAttribute("id", newId);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.melvaza.livesite.model.nodetree.NodeTreeXml#getChildrenForUi(org.dom4j.Element,
     *      java.lang.String, org.dom4j.Element)
     */
    protected void getChildrenForUi(Element element, String uiId, Element outRoot) {
        // uiId is not used for the area case; the area lists every top-level taxonomy instead of
        // its own children.
        if ("area".equals(element.getName()))
            getTaxonomies(outRoot);
        else if ("taxonomy".equals(element.getName()))
            getTaxonomyChildrenForUi(element, uiId, outRoot);
        else
            super.getChildrenForUi(element, uiId, outRoot);
    }

    /**
     * Taxonomy children for ui.
     * 
     * @param element Element
     * @param uiId id
     * @param outRoot root Element
     */
    protected void getTaxonomyChildrenForUi(Element element, String uiId, Element outRoot) {
        Element newElement = DocumentFactory.getInstance().createElement("taxonomy");
        newElement.addAttribute("id", uiId);
        outRoot.add(newElement);

        // Only direct node children are copied, and each copy takes uiId as its parent id.
        Iterator it = element.elementIterator("node");
        while (it.hasNext()) {
            Element child = (Element) it.next();
            Element newChild = createUiCopy(child, uiId);
            newElement.add(newChild);
            moveNodeToEnd(outRoot, newChild.attributeValue("id"));
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.melvaza.livesite.model.nodetree.NodeTreeXml#getDetailsDocument(org.dom4j.Element,
     *      java.lang.String)
     */
    protected Document getDetailsDocument(Element element, String uiId) {
        if ("taxonomy".equals(element.getName()))
            return getTaxonomyDetailsDocument(element, uiId);

        return super.getDetailsDocument(element, uiId);
    }

    /**
     * Returns a details document for the given taxonomy id.
     * 
     * @param element element of taxonomy
     * @param uiId taxonomy id
     * @return document with details of taxonomy
     */
    public Document getTaxonomyDetailsDocument(Element element, String uiId) {
        Document nodeDoc = DocumentFactory.getInstance().createDocument();

        // Attributes and children are taken from the dereferenced element, which may not be the
        // element passed in.
        element = dereference(element);

        Element newElement = DocumentFactory.getInstance().createElement("taxonomy");
        newElement.appendAttributes(element);
        // Added after appendAttributes so the UI id replaces the stored id on the copy.
        newElement.addAttribute("id", uiId);
        applyEnabledDisabled(newElement);

        // all child elements except nodes are copied over to the details document
        Iterator it = element.elementIterator();
        while (it.hasNext()) {
            Element child = (Element) it.next();
            if (!"node".equals(child.getName())) {
                // createCopy makes a deep copy, so editing the details document leaves the source
                // XML unchanged.
                newElement.add(child.createCopy());
            }
        }

        // The workarea text is the area vpath derived from mVPath.
        String areaPath = VPathHelper.getInstance().getAreaVPath(mVPath);
        newElement.addElement("workarea").setText(areaPath);
        nodeDoc.add(newElement);

        return nodeDoc;
    }

    /**
     * Returns a Document containing a list of all taxonomies of the area associated with this xml.
     * 
     * @return Document containing list of taxonomies
     */
    public Document getTaxonomies() {
        Document nodesDoc = Dom4jUtils.newDocument();
        nodesDoc.addElement("nodes");

        getTaxonomies(nodesDoc.getRootElement());

        return nodesDoc;
    }

    /**
     * Taxonomies.
     * 
     * @param outRoot Element
     */
    protected void getTaxonomies(Element outRoot) {
        // This area element's id is the vpath, not the document root's id.
        Element area = DocumentHelper.createElement("area").addAttribute("id", mVPath);
        outRoot.add(area);

        // Used as the parent id for every taxonomy; for example, a root id of "abc" gives "abc:".
        String rootId = mDocument.getRootElement().attributeValue("id") + ':';
        // Sorted in a separate ArrayList so the order of taxonomy elements in the document stays
        // the same. Only direct children of the root are listed.
        List taxonomies = new ArrayList(mDocument.getRootElement().elements("taxonomy"));
        Collections.sort(taxonomies, new Comparator() {
            public int compare(Object o1, Object o2) {
                Element e1 = (Element) o1;
                Element e2 = (Element) o2;
                String n1 = subElement(e1, "label", false).getText();
                String n2 = subElement(e2, "label", false).getText();
                // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                return n1.compareTo(n2);
            }
        });
        Iterator it = taxonomies.iterator();
        while (it.hasNext()) {
            Element taxonomy = (Element) it.next();
            Element newTaxonomy = createTaxonomyUiCopy(taxonomy, rootId);
            area.add(newTaxonomy);
        }
    }

    /**
     * Returns the list of possible new parents nodes.
     * 
     * @param uiId id of the node which is about to be deleted
     * @return Document containing list of nodes
     */
    public Document getReassignmentNodeList(String uiId) {
        return getFilteredFlatList(getTaxonomyUiId(uiId), uiId);
    }

    /**
     * Updates the details of a node.
     * 
     * @param node node to update
     * @param nodeDetails new details of the node.
     */
    protected void updateDetails(Element node, NodeTreeNode nodeDetails) {
        super.updateDetails(node, nodeDetails);
        // Set after super.updateDetails so that taxonomy elements always end up with
        // allow-children "true", whatever the details say.
        node.addAttribute("allow-children", Boolean.TRUE.toString());
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.melvaza.livesite.model.nodetree.NodeTreeXml#getDetails(org.dom4j.Element)
     */
    protected NodeTreeNode getDetails(Element node) {
        NodeTreeNode details = super.getDetails(node);

        long expirationDate = getExpirationDate(node);
        // An expiration of -1 counts as enabled. The "0" written on disable is always in the past,
        // so a disabled node reads as not enabled.
        details.setEnabled(expirationDate == -1 || expirationDate > System.currentTimeMillis());

        return details;
    }

    /**
     * Operation to create a new taxonomy.
     */
    public class CreateTaxonomyOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param details new taxonomy details
         */
        public CreateTaxonomyOperation(NodeTreeNode details) {
            super();
            mDetails = details;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.melvaza.livesite.model.nodetree.NodeTreeXml.NodeTreeXmlOperation#execute()
         */
        public void execute() {
            Element newElement = DocumentFactory.getInstance().createElement("taxonomy");
            // getId() and isDeletable() are the only points that subclasses change.
            newElement.addAttribute("id", this.getId());

            // Runs before the expiration and deletable attributes are written, so those values are
            // set after updateDetails has run.
            updateDetails(newElement, mDetails);

            // A new taxonomy starts out enabled, using the same value that EnableDisableOperation
            // writes when enabling.
            newElement.addAttribute("expiration-date", "214748364700000");
            newElement.addAttribute("deletable", this.isDeletable());

            applyTimestamp(newElement, true);

            // The new taxonomy is appended after any existing children of the root.
            mDocument.getRootElement().add(newElement);

            // Read only after the element has been attached to the document.
            mNewNodeId = getUiId(newElement);
        }

        /**
         * Gets the id.
         * 
         * @return taxonomy id
         */
        protected String getId() {
            // Returns a new id on every call.
            return newId();
        }

        /**
         * Checks if is deletable.
         * 
         * @return true if can be deleted
         */
        protected String isDeletable() {
            return Boolean.TRUE.toString();
        }
    }

    /**
     * Operation to create an initial taxonony. Similar to a normal taxonomy creation operation
     * except its ID is given explicitly and it is not deletable
     */
    public class CreateInitialTaxonomyOperation extends CreateTaxonomyOperation {

        /**
         * Constructor.
         * 
         * @param details NodeTreeDetails
         * @param id of initial taxonomy
         */
        public CreateInitialTaxonomyOperation(NodeTreeNode details, String id) {
            super(details);
            mTargetId = id;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.melvaza.livesite.model.taxonomy.TaxonomyXml.CreateTaxonomyOperation#getId()
         */
        protected String getId() {
            // mTargetId holds the caller-supplied id rather than a node to act on.
            return mTargetId;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.melvaza.livesite.model.taxonomy.TaxonomyXml.CreateTaxonomyOperation#isDeletable()
         */
        protected String isDeletable() {
            // An initial taxonomy is marked "false", so it is never created as deletable.
            return Boolean.FALSE.toString();
        }
    }

    /**
     * Deletes an element and moves its child nodes to another parent.
     */
    public class DeleteAndReassignOperation extends DeleteOperation {
        /** id of the node receiving the children of the deleted node. */
        protected String mReassignId;

        /**
         * Create a new DeleteAndReassignOperation.
         * 
         * @param targetId node to delete
         * @param reassignId unique id of the node to re-assign the deleted node's children to
         */
        public DeleteAndReassignOperation(String targetId, String reassignId) {
            super(targetId);
            mReassignId = reassignId;
        }

        /**
         * Removes the target node from the xml.
         */
        public void execute() {
            Element deleted = getElement(mTargetId);
            // Both elements are resolved before super.execute() removes the target, so the deleted
            // element is still held when its children are moved.
            Element newParent = getElement(mReassignId);

            super.execute();

            // using new list because detaching breaks default iterator
            List orphans = new ArrayList(deleted.elements("node"));
            // Records whether anything will move, before the loop empties the deleted element.
            boolean reassigning = !orphans.isEmpty();
            Iterator it = orphans.iterator();
            while (it.hasNext()) {
                Element orphan = (Element) it.next();
                // Only direct node children are moved, and their own descendants go with them.
                // Each is appended at the end of the new parent.
                newParent.add(orphan.detach());
                applyTimestamp(orphan, false);
            }

            // do not reorder active siblings if reassigned parent does
            // not have children
            if (reassigning) {
                mTouchedParentNodeIds.add(mReassignId);
            }
        }
    }

    /**
     * Operation which enables/disables the target and its descendants.
     */
    public class EnableDisableOperation extends NodeTreeXmlOperation {
        /** whether to enable the target. */
        protected boolean mEnable = false;
        /** whether descendants are enabled/disabled as well. */
        protected boolean mRecursive = false;

        /**
         * Create a new EnableDisableOperation.
         * 
         * @param targetId node to enable or disable
         * @param enable true to enable node, false to disable node
         * @param recursive true to enable/disable all descendants, false to only toggle given node
         *            (note: when enabling a node, all parents will also be enabled, regardless of
         *            this flag)
         */
        public EnableDisableOperation(String targetId, boolean enable, boolean recursive) {
            super();

            mTargetId = targetId;
            mEnable = enable;
            // Disabling always applies to the whole subtree, so the recursive flag only matters
            // when enabling.
            mRecursive = !enable || recursive;
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.melvaza.livesite.model.nodetree.NodeTreeXml.NodeTreeXmlOperation#execute()
         */
        public void execute() {
            Element target = getElement(mTargetId);
            // The target is updated before its ancestors are walked.
            enableDisable(target);

            enableDisableAncestors(target);
        }

        /**
         * Enable disable ancestors.
         * 
         * @param target target Element
         */
        protected void enableDisableAncestors(Element target) {
            if (mEnable) {
                Element parent = target.getParent();
                // An ancestor with no expiration-date, such as the area root, stops the walk.
                String parentExpiration = parent.attributeValue("expiration-date");
                if (parentExpiration != null && "0".equals(parentExpiration)) {
                    // Re-enables a disabled ancestor and continues upward; the walk ends at the
                    // first ancestor that is not disabled, and that ancestor is recorded as
                    // touched.
                    parent.addAttribute("expiration-date", "214748364700000");
                    enableDisableAncestors(parent);
                } else {
                    mTouchedParentNodeIds.add(getUiId(parent));
                }
            } else {
                // When disabling, only the target's parent is recorded; ancestors are left
                // unchanged.
                mTouchedParentNodeIds.add(getParentUiId(mTargetId));
            }
        }

        /**
         * Enable disable.
         * 
         * @param node Element
         */
        protected void enableDisable(Element node) {
            node.addAttribute("expiration-date", mEnable ? "214748364700000" : "0");

            if (mRecursive) {
                // Recursion follows node children only.
                Iterator it = node.elementIterator("node");
                while (it.hasNext()) {
                    Element child = (Element) it.next();
                    enableDisable(child);
                }
            }
        }
    }
}
