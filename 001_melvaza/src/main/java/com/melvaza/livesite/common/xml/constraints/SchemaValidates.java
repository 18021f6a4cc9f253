package com.melvaza.livesite.common.xml.constraints;

import com.melvaza.livesite.common.xml.ValidationError;
import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.dom4j.Dom4jUtils;

import java.util.List;

import org.dom4j.Node;

/**
 * Ensures that the {@link Node} is valid XML for the given schema
 *
 */
public class SchemaValidates extends BaseConstraint
{

    /**
     * When both stay null, the serialized node is validated unchanged.
     */
    protected String mRootNodeRegex = null;
    protected String mRootNodeReplacement = null;

    /**
     * @param messageKey the key to use for a {@link MessageBundle} message
     * as the detail in the {@link Violation}
     */
    public SchemaValidates(final String messageKey)
    {
        super(messageKey);
    }

    /**
	 * @param messageKey the key to use for a {@link MessageBundle} message
	 * as the detail in the {@link Violation}
	 * @param rootNodeRegex regular expression to match the opening XML tag.
	 * Must have a compatible {@code rootNodeReplacement} parameter.
	 * @param rootNodeReplacement replacement string which is fully compatible with
	 * regex matching pattern of {@code rootNodeRegex}. Typically would include some
	 * standard matching pattern.
	 */
	public SchemaValidates(final String messageKey, final String rootNodeRegex, final String rootNodeReplacement)
	{
		this(messageKey);
		mRootNodeRegex = rootNodeRegex;
		mRootNodeReplacement = rootNodeReplacement;
	}


	/**
     * Validates the node against its schema.
     * If necessary, will process text to change the use of root node tags
     * to something that is valid within the core XSD.
     */
    @Override
    protected void doCheck(final Node node, final List<Violation> violations, final ConstraintContext context)
    {
        //Replace the first match of the root node pattern before validating, if configured.
        String xml = Dom4jUtils.toString(node);
        if (mRootNodeRegex != null && mRootNodeReplacement != null)
        {
        	xml = xml.replaceFirst(mRootNodeRegex, mRootNodeReplacement);
        }
        // Validation runs on the serialized text, so error lines and columns refer to that string,
        // not to the node's place in its source document.
        final ValidationHandler handler = Dom4jUtils.validate(xml);
        // One violation per reported error. An empty error list means the node is valid.
        for (final ValidationError error : (List<ValidationError>) handler.getErrors())
        {
            violations.add(createViolation(node, error, context));
        }
    }

    /**
     * <P>Method specifically included to allow subclasses to provide overridden
     * implementions, which may add any/all necessary parameterized arguments to
     * the array. Consider not overriding this unless the common information of
     * what really constitutes the error in the specified {@code error} cannot
     * be easily provided through the base parameters.</P>
     * @param context Shared context (discouraged, but can be useful in certain instances)
     * or {@code null} if no context is desired.
     */
    protected Violation createViolation(final Node node, final ValidationError error, final ConstraintContext context)
    {
        // After the node path, the arguments are column, line, type and message, in that order.
        // Messages using these arguments depend on the order.
        return new Violation(
            mMessageKey,
            node,
            error.getColumn(),
            error.getLine(),
            error.getTypeString(),
            error.getMessage());
    }

}
