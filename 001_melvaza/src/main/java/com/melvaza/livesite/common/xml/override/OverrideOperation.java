package com.melvaza.livesite.common.xml.override;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base class for any override operation applied to the nodes
 * selected by an XPath within an {@link Element}.
 *
 */
public abstract class OverrideOperation
{
    /** XPath location where to apply this Override */
    protected final String mXpath;

    /**
     * @param xpath location where to apply this Override
     * @param newContent New data for the override; not stored by this base class
     */
    public OverrideOperation(final String xpath, final List<Node> newContent)
    {
        super();
        // newContent is not kept here; subclasses that need it store it themselves.
        mXpath = xpath;
    }

    /**
     * Accepts an ordered {@link List} of {@link OverrideOperation}s and a {@link Element}
     * against which to apply the {@link OverrideOperation#apply(Element) apply} operation
     * @param overrides
     * @param root
     */
    public static void applyAll(final List<OverrideOperation> overrides, final Element root)
    {
        // Operations run in sequence, and each one sees the document as the previous ones left it.
        // A delete before a replace on the same path leaves nothing to replace.
        for (final OverrideOperation override : overrides)
        {
            override.apply(root);
        }
    }

    /**
     * Applies the operation defined by the derived instance onto the nodes matched within the supplied element.
     * @param root {@link Element} to run the XPath query on.
     */
    public void apply(final Element root)
    {
        final List<Node> nodes = findNodesToOverride(root);
        performOverride(nodes);
    }

    /**
     * Returns the list of nodes to override.
     * Derived classes may override this for additional checks or restrictions.
     * @param root
     * @return List of nodes to override
     * @see #mXpath
     */
    @SuppressWarnings("unchecked")
    protected List<Node> findNodesToOverride(final Element root)
    {
        // Copied so that detaching or replacing matches during the loop cannot disturb the
        // iteration. No match means no change and no error.
        return new ArrayList<Node>(root.selectNodes(mXpath));
    }

    /**
     * Calls {@link #performOverride(Node)} for each matched node.
     * @param nodesToOverride current list of nodes to perform the override on.
     */
    protected void performOverride(final List<Node> nodesToOverride)
    {
        for (final Node node : nodesToOverride)
        {
            performOverride(node);
        }
    }

    /**
     * Behavior method for doing the actual override. Called from {@link #apply(Element)} through
     * {@link #performOverride(List)}.
     * @param nodeToOverride node to perform the override on.
     */
    protected abstract void performOverride(final Node nodeToOverride);
}
