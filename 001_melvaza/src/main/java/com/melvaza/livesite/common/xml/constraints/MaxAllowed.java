package com.melvaza.livesite.common.xml.constraints;

/**
 * Ensures that the specified Xpath returns
 * a count equalling an actual number of nodes less
 * than OR EQUAL to the number specified by the constructor.
 *
 */
public class MaxAllowed extends BaseNodeCountConstraint
{

    /**
     * @param maximum the maximum number of children nodes which may exist
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public MaxAllowed(final int maximum, final String messageKey)
    {
        super(maximum, messageKey);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean doComparison(final int foundNodeCount)
    {
        // Example: MaxAllowed(2) passes for 0, 1 or 2 nodes and fails for 3. MaxAllowed(0) passes
        // only when there are no nodes.
        return foundNodeCount <= mNodeCount;
    }

}
