package com.melvaza.livesite.common.xml.constraints;

import java.util.List;

import org.dom4j.Node;

/**
 * Represents a constraint that 
 * consists of multiple simpler constraints, such that
 * <b>all</b> simpler constraints must be satisfied. (i.e. Logical AND)
 *
 */
public class AllOf extends BaseMultipleConstraints
{
    /**
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in any {@link Violation}s
     * @param constraints each individual constraint that are to be "logically ANDed" together.
     */
    public AllOf(final String messageKey, final List<Constraint> constraints)
    {
        // The key is stored for the single generic violation; a null key means only the
        // sub-constraints' own violations are reported.
        super(messageKey, constraints);
    }

    /**
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in any {@link Violation}s
     * @param constraints each individual constraint that are to be "logically ANDed" together.
     */
    public AllOf(final String messageKey, final Constraint... constraints)
    {
        super(messageKey, constraints);
    }

    /**
     * @param constraints each individual constraint that are to be "logically ANDed" together.
     */
    public AllOf(final Constraint... constraints)
    {
        // messageKey is null so we only get specific violations,
        // not the generic one first
        this(null, constraints);
    }


    /**
     * Run checks on the supplied node to see if it satisfies every internal
     * Constraint. Any/all violations are written (in order) into the supplied
     * list.
     * {@inheritDoc}
     */
    @Override
    protected void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context)
    {
    	// The generic violation goes in once, just before the first failing sub-constraint's
    	// violations. With a null key, only sub-violations appear.
    	boolean violated = false;
        for (final Constraint constraint : mConstraints)
        {
            // Every constraint runs even after one has failed, so all violations are collected in
            // constraint order.
            final List<Violation> subViolations = constraint.check(node, context);
            if (!subViolations.isEmpty())
            {
            	if (!violated && mMessageKey != null)
            	{
            		violated = true;
	                violations.add(createViolation(node, context));
            	}
                violations.addAll(subViolations);
            }
        }
    }

    /**
     * Run checks on the supplied node to see if it satisfies every internal
     * Constraint. Any/all violations are written (in order) into the supplied
     * list.
     * {@inheritDoc}
     * @see BaseConstraint#doCheck(List, List, Node, ConstraintContext)
     */
    @Override
    protected void doCheck(final List<? extends Node> nodes, final List<Violation> violations, final Node parent, final ConstraintContext context)
    {
    	// Same ordering as the single-node form, but the generic violation is reported against the
    	// parent instead of a selected node.
    	boolean violated = false;
        for (final Constraint constraint : mConstraints)
        {
            // Uses the list form, so each sub-constraint decides how to treat the whole selection,
            // for example by counting it.
            final List<Violation> subViolations = constraint.check(nodes, parent, context);
            if (!subViolations.isEmpty())
            {
            	if (!violated && mMessageKey != null)
            	{
            		violated = true;
	                violations.add(createViolation(parent, context));
            	}
                violations.addAll(subViolations);
            }
        }
    }
}
