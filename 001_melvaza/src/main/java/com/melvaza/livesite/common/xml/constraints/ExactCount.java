package com.melvaza.livesite.common.xml.constraints;

/**
 * Ensures that the specified Xpath returns
 * the exact count specified by the constructor.
 *
 */
public class ExactCount extends BaseNodeCountConstraint
{
    /**
     * @param nodeCount the exact number of children nodes which must exist
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public ExactCount(final int nodeCount, final String messageKey)
    {
        super(nodeCount, messageKey);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doComparison(final int foundNodeCount)
    {
        // Example: ExactCount(2) passes for 2 nodes and fails for 0, 1 or 3.
        return foundNodeCount == mNodeCount;
    }
}
