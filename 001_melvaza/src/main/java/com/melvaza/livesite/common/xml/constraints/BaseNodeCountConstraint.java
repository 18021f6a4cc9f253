package com.melvaza.livesite.common.xml.constraints;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * Represents a constraint that counts the number of nodes and compares
 * them against an expected value.
 *
 */
public abstract class BaseNodeCountConstraint extends BaseConstraint
{
    /**  */
    protected int mNodeCount;

    /**
     * @param nodeCount the number of nodes which must exist
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public BaseNodeCountConstraint(final int nodeCount, final String messageKey)
    {
        super(messageKey);
        mNodeCount = nodeCount;
    }

    /**
     * Receives one {@link Node} unlike the multiple-node version which ideally receives {@link Node}s
     * across different XPaths (but within the same parent {@link Node})
     * and includes the current node in the resulting {@link Violation}
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    @Override
    protected void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context)
    {
        // wrap the single node so it is counted as a one-element list, with itself as the parent
    	final List<Node> tmpNodes = new ArrayList<Node>(1);
    	// The count is always 1 on this path: ExactCount(1) and MaxAllowed(1) pass, while
    	// ExactCount(0) fails.
    	tmpNodes.add(node);
        // The node also serves as the parent reported in the violation.
        this.doCheck(tmpNodes, violations, node, context);
    }

    /**
     * <P>Method specifically included to allow subclasses to provide overridden
     * implementions, which may add any/all necessary parameterized arguments to
     * the array. Consider not overriding this unless the common information of
     * how many {@code nodes} and the parent Node is not sufficient.</P>
     * @param nodes The children nodes found as a result of evaluating an XPath from within {@code parent}
     * @param parent The parent node that contains {@code nodes}
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    protected Violation createViolation(final List<? extends Node> nodes, final Node parent, final ConstraintContext context)
    {
        // After the parent's path come the expected count and then the found count. For example,
        // expecting 2 and finding 3 gives [path, "2", "3"].
        return new Violation(mMessageKey, parent, mNodeCount, nodes.size());
    }

    /** {@inheritDoc} */
    @Override
    protected void doCheck(final List<? extends Node> nodes, final List<Violation> violations, final Node parent, final ConstraintContext context)
    {
        // Only the size is compared and node contents are never inspected. A failed comparison
        // adds exactly one violation.
        if (!doComparison(nodes.size()))
        {
            violations.add(createViolation(nodes, parent, context));
        }
    }

    /**
     * Perform whatever comparison is required to compare the actual {@link Node} count with the expected count
     * @param foundNodeCount The number of {@link Node}s found which matched the expected (Xpath)
     * @return {@code true} if, according to the spec modelled by the derived instance, the arguments represent
     * a "compliant" situation in which no {@link Violation}s need to be recorded
     */
    protected abstract boolean doComparison(int foundNodeCount);
}
