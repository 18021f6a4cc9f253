package com.melvaza.livesite.common.xml.constraints;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

/**
 * The simplest of constraint implementations,
 * containing the boilerplate code required to work with generated
 * error messages and exception handling.
 *
 */
public abstract class BaseConstraint implements Constraint
{
    /**  */
    protected String mMessageKey;

    /**
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public BaseConstraint(final String messageKey)
    {
        mMessageKey = messageKey;
    }

    /** {@inheritDoc} */
    public List<Violation> check(final Node node, final ConstraintContext context)
    {
        // A fresh list for each call. An empty result means the node satisfied the constraint.
        final List<Violation> violations = new ArrayList<Violation>();
        // Exceptions from doCheck become violations instead of propagating, and Errors are not
        // caught. Violations added before the exception stay in the list.
        try
        {
            doCheck(node, violations, context);
        }
        catch (final ClassCastException e)
        {
            // The argument is the class name of the checked node, or null when the node is null.
            violations.add(new Violation(
                MSG_CLASS_CAST,
                node,
                node == null ? null : node.getClass().getName(),
                e));
        }
        catch (final Exception e)
        {
            // The argument is the class name of the failing constraint.
            violations.add(new Violation(
                MSG_CONSTRAINT_ERROR,
                node,
                getClass().getName(),
                e));
        }
        return violations;
    }

    /**
     * Run checks on the supplied node to see if it satisfies this format constraint
     * Violations are written into the supplied list.
     *
     * @param node The node to be checked
     *
     * @param violations The list to place any found constraint
     * violations into. Should not be {@code null}.
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    protected abstract void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context);


    /** {@inheritDoc} */
    public List<Violation> check(final List<? extends Node> nodes, final Node parent, final ConstraintContext context)
    {
        final List<Violation> violations = new ArrayList<Violation>();
        // Unlike the single-node form, exceptions here are not turned into violations. The default
        // doCheck still catches per node because it goes through check(Node, ...).
        doCheck(nodes, violations, parent, context);
        return violations;
    }

    /**
     * Run checks on the supplied node to see if it satisfies this format constraint
     * Violations are written into the supplied list.
     * Default implementation invokes the single {@link Node}
     * {@link #doCheck(Node, List, ConstraintContext) doCheck}
     * for each {@link Node} in {@code nodes}.
     *
     * @param nodes The node to be checked
     *
     * @param violations The list to place any found constraint
     * violations (in order, if possible)
     * @param parent If different from {@link Node} implementations of
     * {@code nodes}, then the parent of children nodes.
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    protected void doCheck(final List<? extends Node> nodes, final List<Violation> violations, final Node parent, final ConstraintContext context)
    {
        // An empty list produces no violations, and results keep the node order.
        for (final Node node : nodes)
        {
            violations.addAll(this.check(node, context));
        }
    }

    /**
     * <P>Method specifically included to allow subclasses to provide overridden
     * implentations, which may add any/all necessary parameterized arguments to
     * the array. Consider not overriding this.</P>
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    protected Violation createViolation(final Node currentNode, final ConstraintContext context)
    {
        // The only argument is the node's unique path.
        return new Violation(mMessageKey, currentNode);
    }

    /**
     * Error message key, indicating the code threw an unexpected (non-FATAL) {@link Throwable}.
     */
    public static final String MSG_CONSTRAINT_ERROR = "Constraint.Violation.BaseConstraint.ConstraintError";

    /**
     * Error message key, indicating the code threw an unexpected (non-FATAL) {@link ClassCastException}.
     */
    public static final String MSG_CLASS_CAST = "Constraint.Violation.BaseConstraint.ClassCast";

}
