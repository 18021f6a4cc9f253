package com.melvaza.livesite.common.xml.override;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a typical 'override' operation,
 * in this case it prepends new children to existing children.
 *
 */
public class OverridePrependChild extends OverrideElement
{
    /**
     * @param xpath location where to apply this Override
     * @param newContent New data to prepend at location (clones) based on {@code xpath}
     */
    public OverridePrependChild(final String xpath, final List<Node> newContent)
    {
        super(xpath, newContent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void performElementOverride(final Element elementToOverride)
    {
        // All clones are built first and inserted as one block at index 0, keeping their order.
        // Template [a, b] before existing [x] gives [a, b, x].
        final List<Node> clones = new ArrayList<Node>(mNewContent.size());

        for (final Node child : mNewContent)
        {
            clones.add((Node) child.clone());
        }

        elementToOverride.content().addAll(0, clones);
    }

    /** XML attribute value indicating how to process the contained Nodes */
    public static final String OPERATION_PREPEND_CHILD = "prepend-child";
}
