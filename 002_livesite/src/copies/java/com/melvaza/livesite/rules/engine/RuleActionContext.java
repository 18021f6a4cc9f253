package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.common.util.ClassUtils;
import com.melvaza.livesite.runtime.RequestContext;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Context object passed to rule actions. It provides access to the current request context,
 * the Element that defines the Action, optional action parameters and optional content types.
 * <br/><br/>
 * The Action element names the object and method to invoke through its ObjectMethod attribute;
 * the method takes this context and returns a dom4j Element.
 */

public class RuleActionContext
{
	public final static String ATTR_OBJECTMETHOD = "ObjectMethod"; // path.to.class.method,args -> (Element)     
	
	/**
	 * These are passed to ClassUtils.getMethod in execute(), so an action method must accept a
	 * RuleActionContext and return an Element.
	 */
	public final static Class<?> [] RULE_ACTION_PARAMETER_TYPES = new Class<?>[] { RuleActionContext.class };
	public final static Class<?>    RULE_ACTION_RETURN_TYPE = Element.class;
	
	/** the context in which the evaluation is being performed */
	protected RequestContext        mContext;
	/** the action Element to be executed */
	protected Element               mAction;
	/** an optional Map of parameters */
	protected Map<String, String>   mActionParameters;
	/** optional list of content-types associated with the content */
	protected List<String> mContentTypes;
	
	/**
	 * 
	 * @param context the request context object
	 * @param action the &lt;Action&gt; element in the datum (operator)
	 * @param actionParameters optional map of parameters
	 * @param contentTypes optional list of content-types
	 */
	public RuleActionContext(RequestContext context, Element action, Map<String, String> actionParameters, List<String> contentTypes)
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
	 * Creates a new instance of the named class on every call and invokes its method with this
	 * context. Throws RuntimeException when the ObjectMethod attribute is missing or blank.
	 */
	public Element execute()
	{
		Element action = getAction();

		String pathObjectAndMethod = action.attributeValue(ATTR_OBJECTMETHOD);
		if (StringUtils.isBlank(pathObjectAndMethod)) throw new RuntimeException("Unable to resolve Action operator: '" + action.asXML() + "'");

		String[] classMethod = parseClassMethod(pathObjectAndMethod);
		Object obj = ClassUtils.newInstance(classMethod[0]);
		Method method = ClassUtils.getMethod(obj, classMethod[1], RULE_ACTION_PARAMETER_TYPES, RULE_ACTION_RETURN_TYPE);
		Element result = (Element)ClassUtils.executeMethod(obj, method, new Object[] {this});
		
		return result;
	}
	
	/**
	 * Only the first comma-separated segment carries the method name: the text after its last '.'
	 * becomes ret[1], and the rest, rejoined with the remaining segments, becomes ret[0]. For
	 * example, "a.b.C.run,x,y" gives ["a.b.C,x,y", "run"].
	 */
	public static String[] parseClassMethod(String raw)
	{
		/*
		 * Special case below to handle where String argument has comma's - like in the class names with arguments
		 */
		String[] val = raw.split(",");
		String[] ret = new String[2];
		int pos = val[0].lastIndexOf('.');

		// With no '.' in the first segment, no method name can be split off, as in "run,x".
		if (pos == -1)
		{
			throw new RuntimeException("Invalid Object.Method path specified: " + raw);
		}

		ret[1] = val[0].substring(pos + 1);
		val[0] = val[0].substring(0, pos);
		ret[0] = StringUtils.join(val, ',');

		return ret;
	}

	/**
	 * @return the actionParameters
	 */
	public Map<String, String> getActionParameters()
	{
		return mActionParameters;
	}

	/**
	 * @param actionParameters the actionParameters to set
	 */
	public void setActionParameters(Map<String, String> actionParameters)
	{
		this.mActionParameters = actionParameters;
	}

	/**
	 * @return the contentTypes
	 */
	public List<String> getContentTypes()
	{
		return mContentTypes;
	}

	/**
	 * @param contentTypes the contentTypes to set
	 */
	public void setContentTypes(List<String> contentTypes)
	{
		this.mContentTypes = contentTypes;
	}

}
