package com.melvaza.livesite.external;

import com.melvaza.livesite.common.pojo.PojoMethodCall;
import com.melvaza.livesite.runtime.RequestContext;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Keeps the content-retriever constants and declares a List return type. The constructor ignores
 * its arguments.
 */
public class ExternalContentRule extends PojoMethodCall implements Serializable
{
	/** the element tag for retriever objects */
	public static final String CONTENT_RETRIEVER_ELEMENT = "ContentRetriever";

	/** Xml attribute for a name */
	public static final String NAME = "Name";

	/** Xml attribute for a value */
	public static final String VALUE = "Value";

	/**
	 * Default method to invoke when there is no content retriever method name
	 * specified in the rule.
	 */
	public static final String DEFAULT_CONTENT_RETRIEVER_METHOD_NAME = "retrieveContent";

	/** Keys in the model for the content retriever results are prefixed by this */
	public static final String CONTENT_RETRIEVER_RESULT_PREFIX = "Content.";

	/** The content rule method must return a list */
	public static final Class CONTENT_RULE_RETURN_TYPE = List.class;
	/**
	 * Keep this value fixed so already serialized instances can still be read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor; the arguments are currently ignored.
	 */
	public ExternalContentRule(String the_externalName, Set the_selectedRules)
	{
	}

	/**
	 * Not implemented; always throws.
	 *
	 * @see com.melvaza.livesite.common.pojo.PojoMethodCall#execute(com.melvaza.livesite.runtime.RequestContext)
	 */
	public Object execute(RequestContext context)
	{
        // Every call fails with an unchecked exception, whatever the context.
        throw new RuntimeException("NOT IMPLEMENTED! ILOG");
	}

	/**
	 * @see com.melvaza.livesite.common.pojo.PojoMethodCall#getReturnType()
	 */
	public Class getReturnType()
	{
		// The declared contract is a List, even though execute never returns.
		return CONTENT_RULE_RETURN_TYPE;
	}
}
