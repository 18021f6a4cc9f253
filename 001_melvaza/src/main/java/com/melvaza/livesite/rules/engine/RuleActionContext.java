/*
 * Carries the request context, action element, action parameters and content types handed to a
 * rule action, and runs that action reflectively. execute reads the ObjectMethod attribute, splits
 * it into class and method names, creates a new instance of the class, and invokes the method with
 * this object as its only argument. The Element it returns becomes the result.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Object passed to methods implementing rule actions
 *
 *
 */
public class RuleActionContext
{
	/** Attribute naming the Object.Method that implements the action */
	public static final String ATTR_OBJECTMETHOD = "ObjectMethod";

	/** Required action signature */
	public static final Class<?>[] RULE_ACTION_PARAMETER_TYPES = new Class<?>[] {RuleActionContext.class};

	/** Required action return type */
	public static final Class<?> RULE_ACTION_RETURN_TYPE = Element.class;

	protected RequestContext mContext;
	protected Element mAction;

	protected Map<String, String> mActionParameters;
	protected List<String> mContentTypes;

	public RuleActionContext(final RequestContext context, final Element action,
		final Map<String, String> actionParameters, final List<String> contentTypes)
	{
		mContext = context;
		mAction = action;

		mActionParameters = actionParameters;
		mContentTypes = contentTypes;
	}

	public RequestContext getContext()
	{
		return mContext;
	}

	public Element getAction()
	{
		return mAction;
	}

	/**
	 * A blank ObjectMethod attribute fails fast, with the action XML included in the message.
	 */
	public Element execute()
	{
		Element action = getAction();

		String pathObjectAndMethod = action.attributeValue(ATTR_OBJECTMETHOD);

		if (StringUtils.isBlank(pathObjectAndMethod))
		{
			throw new RuntimeException("Unable to resolve Action operator: '" + action.asXML() + "'");
		}//if

		String[] classMethod = parseClassMethod(pathObjectAndMethod);

		// A fresh instance is created on every call, so action classes keep no state between
		// executions.
		Object obj = ClassUtils.newInstance(classMethod[0]);

		// The method must take exactly one RuleActionContext and return Element.
		Method method = ClassUtils.getMethod(obj, classMethod[1], RULE_ACTION_PARAMETER_TYPES, RULE_ACTION_RETURN_TYPE);

		Element result = (Element) ClassUtils.executeMethod(obj, method, new Object[] {this});

		return result;
	}

	/**
	 * Splits on the last dot of the text before the first comma; "a.b.Act.run" gives
	 * ["a.b.Act","run"], and "a.b.Act.run,x" gives ["a.b.Act,x","run"] because the remaining
	 * pieces are rejoined onto the class part.
	 */
	public static String[] parseClassMethod(final String raw)
	{
		String[] val = raw.split(",");
		String[] ret = new String[2];
		int pos = val[0].lastIndexOf('.');
		if (pos == -1)
		{
			throw new RuntimeException("Invalid Object.Method path specified: " + raw);
		}
		ret[1] = val[0].substring(pos + 1);
		val[0] = val[0].substring(0, pos);
		ret[0] = StringUtils.join(val, ',');
		return ret;
	}

	public Map<String, String> getActionParameters()
	{
		return mActionParameters;
	}

	public void setActionParameters(Map<String, String> actionParameters)
	{
		mActionParameters = actionParameters;
	}

	public List<String> getContentTypes()
	{
		return mContentTypes;
	}

	public void setContentTypes(List<String> contentTypes)
	{
		mContentTypes = contentTypes;
	}
}
