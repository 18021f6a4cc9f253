package com.melvaza.livesite.common.xml.constraints;

import com.melvaza.livesite.common.util.ArrayUtil;
import com.melvaza.livesite.common.xml.ParameterizedXpath;

import java.util.List;

import org.dom4j.InvalidXPathException;
import org.dom4j.Node;

/**
 * "Selects" the specified nodes matching the underlying XPath
 * and then applies all additional sub
 * Constraints to these nodes.
 * <P>Designed to be used in certain combinations with other Constraints (such as {@link AllOf}).
 * Must have an internal Constraint, or else provides a pass-through implementation,
 * always succeeding.
 *
 */
public class SelectNodes extends BaseConstraint
{
    /**  */
    protected ParameterizedXpath mXpath;

    /**  */
    protected Constraint mNodesConstraint = null;

    /**
     * @param xpath against which to select the nodes, evaluated relative to the checked node.
     * @param nodesConstraint Constraint to apply to the matched nodes.
     */
    public SelectNodes(final String xpath, final Constraint nodesConstraint)
    {
        this(new ParameterizedXpath(xpath), nodesConstraint);
    }

    /**
     * @param xpath against which to select the nodes, evaluated relative to the checked node.
     * @param nodesConstraint Constraint to apply to the matched nodes
     * or {@code null} if there is no internal constraint, in which case no
     * violations are reported apart from an invalid XPath.
     */
    public SelectNodes(final ParameterizedXpath xpath, final Constraint nodesConstraint)
    {
        // There is no message key. This constraint reports only its sub-constraint's violations or
        // the invalid-XPath one.
        super(null);
        mXpath = xpath;
        mNodesConstraint = nodesConstraint;
    }

    /** {@inheritDoc} */
    @Override
    protected void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context)
    {
        try
        {
            // The XPath is evaluated relative to the checked node, which is then passed as the
            // parent to the sub-constraint.
            final List<? extends Node> nodes = mXpath.selectNodes(node);
            if (mNodesConstraint != null)
            {
                // Uses the list form, so count constraints see the whole selection. An empty
                // selection is still passed on.
                final List<Violation> subViolations = mNodesConstraint.check(nodes, node, context);
                violations.addAll(subViolations);
            }
        }
        catch (final InvalidXPathException e)
        {
            // Other exceptions, including those thrown by the sub-constraint, are not caught here
            // and fall back to BaseConstraint's generic handling.
            violations.add(new Violation(
                MSG_INVALID_XPATH,
                node,
                ArrayUtil.flatten(
                    new Object[0],
                    e,
                    mXpath.getParameterizedXpath(),
                    mXpath.getParameterXpaths())));
        }
    }

    /**
     * Error message key, indicating the XPath could not be evaluated
     * because it was invalid.
     */
    public static final String MSG_INVALID_XPATH = "Constraint.Violation.SelectNodes.Invalid";
}
