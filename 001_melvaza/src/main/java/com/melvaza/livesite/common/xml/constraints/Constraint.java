package com.melvaza.livesite.common.xml.constraints;

import java.util.List;

import org.dom4j.Node;

/**
 * Represents a generic constraint that checks for various conditions in an
 * xml {@link Node}.
 *
 */
public interface Constraint
{
    /**
     * Perform whatever constraint checking is necessary on the supplied Node
     * and returns a {@link List} of {@link Violation}s which can be used to
     * generate meaningful output to the end user, or simply used to tell that
     * a particular {@link Node} meets the rules defined by this {@link Constraint}.
     * @param node
     * @param context
     * @return A {@link List} containing any encountered rule-violation (in order, if possible).
     */
    List<Violation> check(final Node node, final ConstraintContext context);

    /**
     * Perform whatever constraint checking is necessary on the children nodes
     * and returns a {@link List} of {@link Violation}s which can be used to
     * generate meaningful output to the end user, or simply used to tell that
     * some particular {@link Node}s meet the rules defined by this {@link Constraint}.
     * @param nodes The children nodes against which to apply this constraint
     * @param parent The node requested to be checked. May (should) be included in the resulting error output.
     * <b>May or may not be</b> present as one of {@code nodes}
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     * @return A {@link List} containing any encountered rule-violation (in order, if possible).
     */
    List<Violation> check(List<? extends Node> nodes, Node parent, ConstraintContext context);
}
