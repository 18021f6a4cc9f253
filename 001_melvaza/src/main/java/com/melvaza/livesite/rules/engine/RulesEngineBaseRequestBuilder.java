package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.external.RequestHeaders;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;
import com.melvaza.wcm.rules.engine.value.ValueBeanBacked;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

/**
 * Builder to construct the XML request used by the Rules Engine.
 *
 *
 */
public abstract class RulesEngineBaseRequestBuilder
{
	/** Rule policies to execute using the engine */
	protected List<RuleExecDef> mRulesToExecute;

	/** Flag as to execute all rules, or stop on first
	 ** execute
	 */
	protected boolean mIsStopOnFirstTrue = false;

	/**
	 * The event visitor class name
	 */
	protected String mEventVisitor = null;

	/** The XML document request to be sent to the rules engine */
	protected Document mRequest;

	/**
	 * This is the map key under which addInputModelValues expects the RuntimeRequestContext. The
	 * executor stores it as "context".
	 */
	protected String mContext = "context";

	/** Separator placed between the request URL and its query string **/
	protected static final String APPEND_PARAMS = "?";

	/**
	 * Constructor
	 *
	 * @param rulesToExecute List of rules to execute against the URI.
	 * @param isStopOnFirstTrue Flag to stop on first true condition
	 * @param eventVisitor The event visitor class name
	 */
	protected RulesEngineBaseRequestBuilder(final List<RuleExecDef> rulesToExecute,
		final boolean isStopOnFirstTrue, final String eventVisitor)
	{
		mRulesToExecute = rulesToExecute;
		mIsStopOnFirstTrue = isStopOnFirstTrue;
		mEventVisitor = eventVisitor;

		mRequest = DocumentHelper.createDocument();
		// The request starts as an empty request element. Each addInputModelValues call appends
		// one input child.
		mRequest.addElement("request");
	}//ctor

	/**
	 * Returns the rule request document
	 *
	 * @return Document
	 */
	public Document getRequestDocument()
	{
		return mRequest;
	}//getRequestDocument


	/**
	 * Add conditional values to the Input model
	 *
	 * @param objects Map of objects to publish into the model
	 * @param values Values to stored in the rules engine model
	 */
	public void addInputModelValues(final Map<String, Object> objects, List<ValueBeanBacked> values)
	{
		Document inputModel = DocumentHelper.createDocument();
		inputModel.addElement("input");

		// The stored context must be a RuntimeRequestContext. Any other type fails with
		// ClassCastException here.
		RuntimeRequestContext context = (RuntimeRequestContext) objects.get(mContext);
		HttpServletRequest req = context.getRequest();

		// Handle the input models
		if (null != values && values.size() > 0)
		{
			for (ValueBeanBacked value : values)
			{
				try
				{
					value.setRequestURL(req.getRequestURL().toString()
						+ (req.getQueryString() != null ? APPEND_PARAMS + req.getQueryString() : ""));
					value.setServerName(req.getServerName());
					value.publish(objects, inputModel.getRootElement());
				}
				catch (Exception e)
				{
					// One failing value aborts the whole build. No partial input model is added.
					throw new RuntimeException("Unable to publish value to model: " + value, e);
				}//try-catch
			}//for
		}//if

		// Apply the url parameters needed to perform the optimost resolve call in Rules Engine
		inputModel.getRootElement().addElement("UrlParams").setText(getOptimostResolveUrlParams(context));

		// Merge the values into the main document
		mRequest.getRootElement().add(inputModel.getRootElement().detach());
	}//addInputModelValues


	/**
	 * Generate the url parameters required for the optimost resolve call
	 * @param context the runtime request context
	 */
	private String getOptimostResolveUrlParams(RuntimeRequestContext context)
	{

		// grab request headers from the context parameters
		Map requestHeaders = ((RequestHeaders) context.getParameters().get("RequestHeaders")).getHeaders();

		StringBuilder urlParams = new StringBuilder();

		// determine host
		if (requestHeaders.get("host") != null)
		{
			urlParams.append("ip=" + requestHeaders.get("host") + "&");
		}
		else
		{
			urlParams.append("ip=" + requestHeaders.get("Host") + "&");
		}

		// determine user agent
		if (requestHeaders.get("user-agent") != null)
		{
			urlParams.append("Ua=\"" + requestHeaders.get("user-agent") + "\"&");
		}
		else
		{
			urlParams.append("Ua=\"" + requestHeaders.get("User-Agent") + "\"&");
		}

		urlParams.append("D_loc=" + context.getRequest().getRequestURL() + "&");

		// determine referrer
		if (requestHeaders.get("referer") != null)
		{
			urlParams.append("D_ref=" + requestHeaders.get("referer") + "&");
		}
		else
		{
			urlParams.append("D_ref=" + requestHeaders.get("Referer") + "&");
		}

		// determine cookie(s)
		if (requestHeaders.get("cookie") != null)
		{
			// Semicolons become ampersands so each cookie reads as a parameter. For example, "a=1;
			// b=2" gives "a=1& b=2" with the space kept. No trailing ampersand is added, and
			// nothing is appended when neither header exists.
			urlParams.append(((String) requestHeaders.get("cookie")).replaceAll(";", "&"));
		}
		else if (requestHeaders.get("Cookie") != null)
		{
			urlParams.append(((String) requestHeaders.get("Cookie")).replaceAll(";", "&"));
		}

		return urlParams.toString();

	}

	/**
	 * Return flag as to execute all rules, or stop on first execute
	 *
	 * @return flag as to execute all rules, or stop on first execute
	 */
	public boolean isStopOnFirstTrue()
	{
		return mIsStopOnFirstTrue;
	}//isStopOnFirstTrue

	/**
	 * Set the flag as to execute all rules, or stop on first execute
	 *
	 * @param isStopOnFirstTrue Flag to indicate stopping rule execution on the first
	 *                          true rule encountered.
	 */
	public void setStopOnFirstTrue(final boolean isStopOnFirstTrue)
	{
		mIsStopOnFirstTrue = isStopOnFirstTrue;
	}//setStopOnFirstTrue

	/**
	 * @return the mRulesToExecute
	 */
	public List<RuleExecDef> getRulesToExecute()
	{
		return mRulesToExecute;
	}

}//class RulesEngineBaseRequestBuilder
