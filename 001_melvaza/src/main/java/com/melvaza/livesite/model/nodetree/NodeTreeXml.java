package com.melvaza.livesite.model.nodetree;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Editable nodetree XML, with operations to create, move, copy, delete and
 * update nodes.
 */
public class NodeTreeXml extends ReadOnlyNodeTreeXml {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /** Expiry date for disabled node */
    public static final String EXPIRATION_DISABLED = "0";

    /** Expiry date for enabled node */
    public static final String EXPIRATION_ENABLED = "214748364700000";

    /**
     * Constructor - use a DOM document.
     * 
     * @param document
     *            DOM document
     * @param vPath
     *            path the node tree was loaded from
     */
    public NodeTreeXml(final Document document, final String vPath) {
        super(document, vPath);
    }

    /**
     * Constructor - use a XML string.
     * 
     * @param xml
     *            XML representation
     * @param vPath
     *            path the node tree was loaded from
     */
    public NodeTreeXml(final String xml, final String vPath) {
        super(xml, vPath);
    }

    /**
     * A NodePlacement contains a parent node and index which describes where a
     * node will be placed in the tree.
     * 
     */
    protected class NodePlacement {

        /** Parent node at which the node will be placed */
        protected final Element mParent;

        /** Index within the parent at which the node will be placed */
        protected final int mIndex;

        /**
         * UI identifier of the parent, recorded for GUI refresh.
         */
        protected final String mParentId;

        /**
         * Constructor.
         * 
         * @param op
         *            operation
         */
        public NodePlacement(final NodeTreeOperation op) {
            this(op.getTargetId(), op.getPosition());
        }

        /**
         * Constructor.
         * 
         * @param targetId
         *            identifier of relevant existing node
         * @param position
         *            position relative to the target
         */
        public NodePlacement(final String targetId, final int position) {

            // Work out insertion within parent
            if (position == NodeTreeOperation.POSITION_INSIDE) {

                // Inside placement makes the target itself the parent.
                mParentId = targetId;
                mParent = getElement(targetId);

                // Add at end
                mIndex = -1;

            } else {

                // Index counts all child elements, label and description included. For a sibling
                // at index 2, BEFORE (0) inserts at 2 and AFTER (1) at 3.
                mParentId = getParentUiId(targetId);

                // Sibling of destination
                final Element sibling = getElement(targetId);

                // Parent of destination
                mParent = sibling.getParent();

                // Insert before or after
                mIndex = mParent.elements().indexOf(sibling) + position;
            }
        }

        /**
         * Add a node into the tree at the indicated position.
         * 
         * @param node
         *            node to add
         */
        public void placeNode(final Element node) {
            // The check is on the parent, which for BEFORE and AFTER is the target's parent, not
            // the target.
            if (isPlacementAllowed()) {
                if (mIndex == -1) {
                    // -1 means append after the parent's existing children.
                    mParent.add(node);
                } else {
                    // dom4j's elements() list is backed by the parent, so inserting into it
                    // inserts into the tree.
                    mParent.elements().add(mIndex, node);
                }
            } else {
                // Thrown before the tree is changed.
                throw new IllegalArgumentException("Destination node does not allow children.");
            }
        }

        /**
         * New parent identifier.
         * 
         * @return parent identifier
         */
        public String getNewParentId() {
            return mParentId;
        }

        /**
         * Is placement allowed.
         * 
         * @return true if placement is allowed
         */
        public boolean isPlacementAllowed() {
            // A missing attribute allows children; otherwise only exactly "true" does, so "TRUE"
            // refuses.
            final String allowChildren = mParent.attributeValue("allow-children");
            return ((allowChildren == null) || allowChildren.equals("true"));
        }

    }

    /** Create a new modification timestamp, using the current system time. */
    protected String newTimestamp() {
        // All operations of this tree take their timestamps from here, so overriding it changes
        // them all.
        return String.valueOf(System.currentTimeMillis());
    }

    /** A NodeTreeOperation which presumes an XML-based node tree */
    public abstract class NodeTreeXmlOperation extends NodeTreeOperation {

        /** Create a new modification timestamp, using the current system time. */
        @Override
        protected String newTimestamp() {

            // Use the timestamp source of the enclosing node tree
            return NodeTreeXml.this.newTimestamp();
        }

    }

    /** Add a new node. */
    public class CreateOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param details
         *            node details
         * @param targetId
         *            identifier of relevant existing node
         * @param position
         *            position relative to the target
         */
        public CreateOperation(final NodeTreeNode details, final String targetId, final int position) {
            mDetails = details;
            mTargetId = targetId;
            mPosition = position;
        }

        /** Add a new node. */
        @Override
        public void execute() {

            // Generate a new node
            final Element newNode = createNewNode();

            // Add it to the tree
            final NodePlacement placement = new NodePlacement(this);
            // Must run before inheritExpiration, which reads the parent set by placement.
            placement.placeNode(newNode);

            // Do not let the new node expire later than its parent
            inheritExpiration(newNode);

            // Keep reference to the GUI needed updating
            mTouchedParentNodeIds.add(placement.getNewParentId());
            // The UI id is the parent's UI id, then the node id, then ':'. For parent P and id N
            // this gives P + N + ':'.
            mNewNodeId = placement.getNewParentId() + newNode.attributeValue("id") + ':';

        }

        /**
         * Create a new Element describing the node.
         * 
         * @return node
         */
        protected Element createNewNode() {

            // Created detached; execute() places it.
            final Element newNode = DocumentFactory.getInstance().createElement("node");
            newNode.addAttribute("id", newId());
            // Creates label and description sub-elements, since none exist yet.
            updateDetails(newNode, mDetails);
            // Starts at the enabled expiry so inheritExpiration can lower it to the parent's date.
            newNode.addAttribute("expiration-date", EXPIRATION_ENABLED);
            // Creation and last-modified dates get the same value.
            applyTimestamp(newNode, true);
            return newNode;
        }

    }

    /** Move an existing node */
    public class MoveOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param sourceId
         *            id of node to be moved
         * @param targetId
         *            identifier of relevant existing node
         * @param position
         *            position relative to the target
         */
        public MoveOperation(final String sourceId, final String targetId, final int position) {
            mSourceId = sourceId;
            mTargetId = targetId;
            mPosition = position;
        }

        // Javadoc inherited
        @Override
        public void execute() {

            // Get node to be moved
            final Element element = getElement(mSourceId);

            // Refuse before the tree is changed
            if (!isDestinationAllowed(mTargetId, mPosition)) {
                throw new IllegalArgumentException("Destination node does not allow children.");
            }

            // Take it out of the tree
            element.detach();

            // Put it back again
            final NodePlacement placement = new NodePlacement(this);
            // The source is already detached, so the index excludes it. Moving the node at index 1
            // to after a sibling at index 3 computes 2 + 1 = 3 and lands last.
            placement.placeNode(element);

            // Bring its modification timestamp up to date
            applyTimestamp(element, false);

            // Do not let the moved node expire later than its new parent
            inheritExpiration(element);

            // Keep references to the GUI needing updating
            mTouchedParentNodeIds.add(getParentUiId(mSourceId));
            // Old and new parents are both recorded; within one parent the same id appears twice.
            mTouchedParentNodeIds.add(placement.getNewParentId());

        }

    }

    /** Copy an existing node */
    public class CopyOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param sourceId
         *            id of node to be copied
         * @param targetId
         *            identifier of relevant existing node
         * @param position
         *            position relative to the target
         */
        public CopyOperation(final String sourceId, final String targetId, final int position) {
            mSourceId = sourceId;
            mTargetId = targetId;
            mPosition = position;
        }

        // Javadoc inherited
        @Override
        public void execute() {

            // Get node to be copied
            final Element element = getElement(mSourceId);

            // Clone it
            final Element copy = element.createCopy();

            // Place it
            final NodePlacement placement = new NodePlacement(this);
            // Until reIdAll runs, the copy shares every id with the source.
            placement.placeNode(copy);

            // Generate new identifiers
            reIdAll(copy);

            // Do not let the copy expire later than its parent
            inheritExpiration(copy);

            // Keep reference to the GUI needing updating
            mTouchedParentNodeIds.add(placement.getNewParentId());
            // Read after reIdAll, so this holds the copy's new id.
            mNewNodeId = placement.getNewParentId() + copy.attributeValue("id") + ':';

        }

        /**
         * Gives the provided element and all descendents new id's.
         * 
         * @param element
         *            element
         */
        protected void reIdAll(final Element element) {

            // Generate new id for top level element
            reId(element);

            // Generate new identifiers for all child nodes
            final List elements = element.selectNodes(".//*[@id]");
            // Every descendant with an id attribute, whatever its element name, gets a new id and
            // creation date.
            for (final Iterator it = elements.iterator(); it.hasNext();) {
                final Element child = (Element) it.next();
                reId(child);
            }
        }

        /**
         * Generate a new id for an element.
         * 
         * @param element
         *            element
         */
        protected void reId(final Element element) {
            // addAttribute replaces the copied id.
            element.addAttribute("id", newId());
            // Copies count as new, so the copied creation date is overwritten.
            applyTimestamp(element, /* new */true);
        }

    }

    /** Delete an existing node */
    public class DeleteOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param targetId
         *            identifier of relevant existing node
         */
        public DeleteOperation(final String targetId) {
            mTargetId = targetId;
        }

        // Javadoc inherited
        @Override
        public void execute() {
            final Element element = getElement(mTargetId);
            final String deletable = element.attributeValue("deletable");
            // A missing attribute allows deletion; any value except "true", ignoring case,
            // protects the node.
            if (deletable != null && !Boolean.parseBoolean(deletable)) {
                throw new IllegalArgumentException("Node is protected from deletion: " + mTargetId);
            }
            // Detaching removes all descendants as well.
            element.detach();
            // Read after detach, as in MoveOperation.
            mTouchedParentNodeIds.add(getParentUiId(mTargetId));
        }

    }

    /** Update the details of an existing node */
    public class UpdateOperation extends NodeTreeXmlOperation {

        /**
         * Constructor.
         * 
         * @param details
         *            new details
         * @param targetId
         *            identifier of relevant existing node
         */
        public UpdateOperation(final NodeTreeNode details, final String targetId) {
            mDetails = details;
            mTargetId = targetId;
        }

        // Javadoc inherited
        @Override
        public void execute() {

            // Update node
            final Element element = getElement(mTargetId);
            // Only label, key, description and allow-children change; expiration stays as it was.
            updateDetails(element, mDetails);

            // Bring its modification timestamp up to date
            applyTimestamp(element, false);

            // Keep reference to the GUI needing updating
            mTouchedParentNodeIds.add(getParentUiId(mTargetId));

        }

    }

    /**
     * Get node details for a given id.
     * 
     * @param uiId
     *            node identifier
     * @return details
     */
    public NodeTreeNode getDetails(final String uiId) {
        return getDetails(getElement(uiId));
    }

    /**
     * Get node details from a node element.
     * 
     * @param node
     *            element
     * @return details
     */
    protected NodeTreeNode getDetails(final Element node) {
        final NodeTreeNode details = new NodeTreeNode();
        // Reading with attached false never adds elements; a missing label gives empty text and a
        // null key.
        details.setName(subElement(node, "label", false).getText());
        details.setResourceKey(subElement(node, "label", false).attributeValue("key"));
        details.setDescription(subElement(node, "description", false).getText());
        // A missing attribute reads as false here, while isPlacementAllowed treats it as allowed.
        details.setAllowChildren(Boolean.valueOf(node.attributeValue("allow-children")));
        return details;
    }

    /**
     * Update details in a node element.
     * 
     * @param node
     *            element
     * @param nodeDetails
     *            updates
     */
    protected void updateDetails(final Element node, final NodeTreeNode nodeDetails) {
        subElement(node, "label").setText(nodeDetails.getName());
        // dom4j removes the attribute when the value is null.
        subElement(node, "label").addAttribute("key", nodeDetails.getResourceKey());
        subElement(node, "description").setText(nodeDetails.getDescription());
        node.addAttribute("allow-children", String.valueOf(nodeDetails.getAllowChildren()));
    }

    /**
     * Get a named sub-element of the supplied element. If the sub-element does
     * not exist it will be added to the element.
     * 
     * @param element
     *            containing the sub-element
     * @param subelementName
     *            name of the sub-element
     * @return the sub-element
     */
    protected Element subElement(final Element element, final String subelementName) {
        return subElement(element, subelementName, true);
    }

    /**
     * Get a named sub-element of the supplied element. If the sub-element does
     * not exist it will be created.
     * 
     * @param element
     *            containing the sub-element
     * @param subelementName
     *            name of the sub-element
     * @param attached
     *            true is the created element is to be attached to the original
     *            element, otherwise returned element is detached
     * @return the sub-element
     */
    protected Element subElement(final Element element, final String subelementName, final boolean attached) {
        // Only the first child of that name is used.
        Element subelement = element.element(subelementName);
        if (subelement == null) {
            if (attached) {
                subelement = element.addElement(subelementName);
            } else {
                // Detached, so changes to it never reach the tree.
                subelement = DocumentFactory.getInstance().createElement(subelementName);
            }
        }
        return subelement;

    }

    /**
     * Generate a new id.
     * 
     * @return new id
     */
    protected static String newId() {
        return UniqueIDGenerator.newStringID36();
    }

    /**
     * Is the destination given by this uiId and position valid.
     * 
     * @param uiId
     *            identifier of relevant existing node
     * @param position
     *            position relative to the target
     * @return true if placement there is allowed
     */
    public boolean isDestinationAllowed(final String uiId, final int position) {
        // Same placement rules as the operations use, applied without changing the tree.
        final NodePlacement placement = new NodePlacement(uiId, position);
        return placement.isPlacementAllowed();
    }

    /**
     * Set the expiry date of a node and its descendents to that of its parent
     * if the parent expires earlier.
     * 
     * @param element
     *            node being added, copied or moved
     */
    protected void inheritExpiration(final Element element) {

        // Get node expiration
        final long expiration = getExpirationDate(element);

        // If parent expires inherit the date
        final long parentExpiration = getExpirationDate(element.getParent());
        // Expiry is only ever lowered, never raised; an equal date is left alone.
        if (parentExpiration < expiration) {
            // Descendants get the parent's date too.
            setExpirationDate(element, parentExpiration, true);
        }
    }

    /**
     * Set the expiry date on a node and its child nodes.
     * 
     * @param element
     *            node
     * @param expiration
     *            expiry date, or -1 for none
     * @param recursive
     *            true to set expiry on all child node elements
     */
    protected void setExpirationDate(final Element element, final long expiration, final boolean recursive) {
        // -1 means no expiry: a null value removes the attribute
        setExpirationDate(element, expiration == -1 ? null : String.valueOf(expiration), recursive);

    }

    /**
     * Set the expiry date on a node and its child nodes.
     * 
     * @param element
     *            node
     * @param expiration
     *            expiry date
     * @param recursive
     *            true to set expiry on all child node elements
     */
    protected void setExpirationDate(final Element element, final String expiration, final boolean recursive) {

        // Set expiration date on this element
        element.addAttribute("expiration-date", expiration);

        // Recursion follows only child elements named "node".
        if (recursive) {
            // For each child node...
            for (final Iterator<Element> it = element.elementIterator("node"); it.hasNext();) {
                final Element child = it.next();

                // Set expiry date recursively
                setExpirationDate(child, expiration, recursive);

            }
        }
    }

}
