package com.melvaza.livesite.common.xml.override;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a typical 'override' operation,
 * in this case it appends new children to existing children.
 *
 */
public class OverrideAppendChild extends OverrideElement
{
    /**
     * @param xpath location where to apply this Override
     * @param newContent New data to append at location (clones) based on {@code xpath}
     */
    public OverrideAppendChild(final String xpath, final List<Node> newContent)
    {
        super(xpath, newContent);
    }

    @Override
    protected void performElementOverride(final Element elementToOverride)
    {
        for (final Node child : mNewContent)
        {
            // Each application adds fresh clones, so the template nodes never move into the
            // document and can be applied to many matched elements.
            elementToOverride.add((Node) child.clone());
        }
    }

    /** XML attribute value indicating how to process the contained Nodes */
    public static final String OPERATION_APPEND_CHILD = "append-child";
}
