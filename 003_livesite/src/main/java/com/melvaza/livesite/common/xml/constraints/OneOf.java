/*
 * Composite constraint that is satisfied as soon as any one of its sub-constraints reports no
 * violations. If none passes, it reports its own violation, when a message key is set, followed by
 * every sub-constraint's violations in order. There are two doCheck overloads, one for a single
 * node and one for a node list plus its parent, and both follow the same logic.
 */
package com.melvaza.livesite.common.xml.constraints;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Node;

public class OneOf extends BaseMultipleConstraints {

    public OneOf(String messageKey, List<Constraint> constraints) {
        super(messageKey, constraints);
    }

    public OneOf(String messageKey, Constraint...constraints) {
        super(messageKey, constraints);
    }

    public OneOf( Constraint...constraints ) {
        this(null, constraints);
    }

    protected void doCheck( Node node, List<Violation> violations, ConstraintContext context) {
        // Violations are collected in a local list so that nothing reaches the caller's list if a
        // later constraint passes.
        List<Violation> oneOfViolations = new ArrayList<Violation>();
        if ( mMessageKey != null ) {
            oneOfViolations.add(createViolation(node, context));
        }
        for ( Constraint constraint : mConstraints ) {
            List<Violation> subViolations = constraint.check(node, context);
            // With constraints A and B, where A fails with two violations and B passes, this
            // return discards A's violations and nothing is reported. With an empty constraint
            // list, only the own violation is reported, and only if a key is set.
            if ( subViolations.isEmpty() ) {
                return;
            } else {
                oneOfViolations.addAll( subViolations );
            }
        }
        violations.addAll(oneOfViolations);
    }

    protected void doCheck( List<? extends Node> nodes, List<Violation> violations,
                            Node parent, ConstraintContext context ) {
        List<Violation> oneOfViolations =
            new ArrayList<Violation>();
        if ( mMessageKey != null ) {
            // For a node list, the own violation is created against the parent node.
            oneOfViolations.add(createViolation(parent, context));
        }
        for ( Constraint constraint : mConstraints ) {
            List<Violation> subViolations = constraint.check( nodes, parent, context );
            if ( subViolations.isEmpty() ) {
                return;
            } else {
                oneOfViolations.addAll( subViolations );
            }
        }
        violations.addAll(oneOfViolations);
    }
}
