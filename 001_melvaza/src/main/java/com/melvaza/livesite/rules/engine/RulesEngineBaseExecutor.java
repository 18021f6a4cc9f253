package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.content.ContentService;
import com.melvaza.livesite.runtime.cache.RulesEngineValuesKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.lscs.Client;
import com.melvaza.wcm.lscs.RulesEngineClientRequest;
import com.melvaza.wcm.lscs.RulesEngineClientResponse;
import com.melvaza.wcm.rules.engine.factory.RulesEngineFactory;
import com.melvaza.wcm.rules.engine.factory.Value;
import com.melvaza.wcm.rules.engine.value.ValueBeanBacked;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base class encapsulating logic for executing XML requests against the LSCS rules engine.
 *
 *
 */
public abstract class RulesEngineBaseExecutor implements RulesEngineExecutor
{
	public final static String ELEMENT_RULESENGINE_BASE = "RulesEngine";

	/** Factory for creating rules engine objects */
	protected static RulesEngineFactory mFactory = new RulesEngineFactory();

	/** Logger */
	protected final Log mLogger = LogFactory.getLog(getClass());

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RulesEngineFactory getFactory()
	{
		return mFactory;
	}

	/**
	 * Will execute the specified rule.
	 *  @param builder The builder used to create the rules request XML
	 * @param context the corresponding runtime context
	 * @return Element
	 */
	protected Element internalExecuteRule(final RulesEngineBaseRequestBuilder builder,
		final BaseRequestContext context)
	{
		Client client = ContentService.getInstance().getContentClient(context);

		String encodedProject = "";
		try
		{
			// The site branch is URL-encoded because it is passed as the project of each rules
			// engine request.
			encodedProject = URLEncoder.encode(context.getSite().getBranch(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}//try-catch

		// The cache key depends only on the rules being run, so requests with the same rules share
		// input model values.
		RulesEngineValuesKey key = new RulesEngineValuesKey(builder.getRulesToExecute());

		// Retrieve cached data
		RulesEngineCacheData cacheData = getCachedValues(key);

		// The base getCachedValues always returns null. Without an override, the values round trip
		// happens on every call.
		if (null == cacheData)
		{
			cacheData = new RulesEngineCacheData();

			// Request the input model values from the rules engine
			Document valuesXml = null;

			RulesEngineClientRequest reValuesRequest =
				new RulesEngineClientRequest(ContentService.getInstance().getBaseURI(), encodedProject);
			reValuesRequest.setRequestDocument(builder.getRequestDocument());

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Request VALUES using:\r\n" + reValuesRequest);
			}//if

			RulesEngineClientResponse reResponse = client.executeRule(reValuesRequest);
			valuesXml = reResponse.getResponseDocument();

			// if something went wrong, returned an error document for the client to process
			if (null != valuesXml.getRootElement().element("error"))
			{
				Element eError = DocumentHelper.createElement("Error");
				eError.addElement("message").addText("Rules engine error detected when requesting input model values");
				eError.addElement("baseUri").addCDATA(reValuesRequest.getBaseUri());
				eError.addElement("response").add(valuesXml.getRootElement().detach());
				eError.addElement("response_body").addCDATA(reValuesRequest.getRequestDocument());
				eError.add(builder.getRequestDocument().getRootElement().createCopy());

				mLogger.error(eError.asXML());
				return eError;
			}
			else if (200 != reResponse.getStatus())
			{
				mLogger.error("Status code for " + reValuesRequest.getBaseUri() + " was not 200: " + reResponse.getResponse());

				Element eError = DocumentHelper.createElement("Error");
				eError.addElement("message").addText("Status code for query rules engine for input model values was not 200: " + reValuesRequest.getBaseUri());
				eError.addElement("baseUri").addCDATA(reValuesRequest.getBaseUri());
				eError.addElement("response").add(valuesXml.getRootElement().detach());
				eError.add(builder.getRequestDocument().getRootElement().createCopy());

				mLogger.error(eError.asXML());
				return eError;
			}//if

			// All values that are not bean backed are filtered out
			for (Element valueElement : valuesXml.getRootElement().elements("Value"))
			{
				// Only bean-backed values are kept, and a value already in the list is skipped.
				// Everything else is logged and dropped.
				Value v = mFactory.createValue(valueElement);

				if (null != v && v instanceof ValueBeanBacked)
				{
					List<ValueBeanBacked> fieldSetters = cacheData.getValues();
					if (fieldSetters.contains(v))
					{
						continue;
					}//if

					cacheData.getValues().add((ValueBeanBacked) v);
				}
				else if (mLogger.isWarnEnabled())
				{
					mLogger.warn("Ignoring Value returned by rules engine that is not bean backed: " + valueElement.asXML());
				}//if-else
			}//for

			// Cache the values retrieved from the rules engine
			putCacheValues(key, cacheData);
		}//if

		// Put the values back in the input model provided to the rules engine
		Map<String, Object> objects = new HashMap<String, Object>();
		objects.put("context", context);
		// The input model is appended to the same request document sent for the values query. The
		// execute request therefore carries the original request plus the input element.
		builder.addInputModelValues(objects, cacheData.getValues());

		// Build the execute request
		RulesEngineClientRequest reExecuteRequest =
			new RulesEngineClientRequest(ContentService.getInstance().getBaseURI(), encodedProject);
		reExecuteRequest.setRequestDocument(builder.getRequestDocument());
		// The EXECUTE type marks this second round trip as rule execution rather than the values
		// query.
		reExecuteRequest.setType(RulesEngineClientRequest.REREQUEST_TYPE.EXECUTE);

		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("Request EXECUTE using:\r\n" + reExecuteRequest);
		}//if

		RulesEngineClientResponse reResponse = client.executeRule(reExecuteRequest);
		Document rulesengineXml = reResponse.getResponseDocument();

		Element root = rulesengineXml.getRootElement();

		// if something went wrong, returned an error document for the client to process
		if (null != root.element("error"))
		{
			// Log it
			Element response = root.createCopy();
			root.addElement("baseUri").addCDATA(reExecuteRequest.getBaseUri());
			root.add(builder.getRequestDocument().getRootElement().createCopy());
			root.addElement("response").add(response);

			mLogger.error(root.asXML());
		}//if

		// The root is detached so the caller receives a standalone element. On error it also
		// carries the base URI and a copy of the request.
		return (Element) root.detach();
	}//internalExecuteRule

	/**
	 * Places the pair value into the cache
	 *
	 * @param key The key in the form of the rule executed
	 * @param data The values result of the request
	 */
	protected void putCacheValues(RulesEngineValuesKey key, RulesEngineCacheData data)
	{
		//do nothing
	}

	/**
	 * Returns null, but has to be overriden if the key/pair value data is already in the cache
	 *
	 * @param key The key formed by the rules to be executed
	 * @return Returns the cached data object holding the pair values to be used by the rule
	 */
	protected RulesEngineCacheData getCachedValues(RulesEngineValuesKey key) 
	{
		// Returning null means no caching. Subclasses that cache must override both this and
		// putCacheValues.
		return null;
	}
	
	
}//RulesEngineBaseExecutor
