package com.melvaza.livesite.common.xml.constraints;

import java.util.List;

import org.dom4j.Node;

/**
 * Reports a violation for every {@link Node} it is applied to, so when applied
 * to a selection of nodes it is only satisfied if that selection is empty.
 *
 */
public class Empty extends BaseConstraint
{
    /**
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public Empty(final String messageKey)
    {
        super(messageKey);
    }

    /** {@inheritDoc} */
    @Override
    protected void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context)
    {
        // Every node fails. Through the default list check this gives one violation per selected
        // node, and none for an empty selection.
        violations.add(createViolation(node, context));
    }

}
