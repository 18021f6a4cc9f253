package com.melvaza.livesite.common.xml.override;

import java.util.List;

import org.dom4j.Node;

/**
 * Implementation of a typical 'override' operation,
 * in this case it deletes an existing node.
 *
 */
public class OverrideDelete extends OverrideOperation
{
    /**
     * @param xpath location where to apply this Override
     * @param newContent not used by this operation
     */
    public OverrideDelete(final String xpath, final List<Node> newContent)
    {
        super(xpath, newContent);
    }

    @Override
    protected void performOverride(final Node nodeToOverride)
    {
        // Any node type can be deleted, not only Elements, because this does not go through
        // OverrideElement. newContent is ignored.
        nodeToOverride.detach();
    }

    /** XML attribute value indicating how to process the contained Nodes */
    public static final String OPERATION_DELETE = "delete";
}
