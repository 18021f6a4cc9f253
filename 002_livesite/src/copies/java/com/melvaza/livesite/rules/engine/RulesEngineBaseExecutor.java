/*
 * Runs rules on the rules engine in two round trips through the content client: first it asks for
 * the input model values, then it executes the rules with those values published into the request.
 * internalExecuteRule drives both trips with one request builder, whose request document is shared
 * by them and extended between them. Fetched values can be kept between calls through the
 * getCachedValues and putCacheValues hooks. Here those hooks store nothing, so a subclass must
 * override both before caching takes effect. Engine errors come back as XML elements, not
 * exceptions.
 */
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
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class RulesEngineBaseExecutor implements RulesEngineExecutor
{
	public static final String ELEMENT_RULESENGINE_BASE = "RulesEngine";
	
	/**
	 * Static, so every executor instance shares one factory; it turns each returned Value element
	 * into a Value object.
	 */
	protected static RulesEngineFactory mFactory = new RulesEngineFactory();

	protected final Log mLogger = LogFactory.getLog(getClass());
	
	public RulesEngineFactory getFactory()
	{
		return mFactory;
	}

	protected Element internalExecuteRule(RulesEngineBaseRequestBuilder builder, BaseRequestContext context)
	{
		Client client = ContentService.getInstance().getContentClient(context);

		String encodedProject = ""; 
		try
		{
			// The site branch is sent URL-encoded as the project. Java always supports UTF-8, so
			// the catch only rethrows the checked exception as an unchecked one.
			encodedProject = URLEncoder.encode(context.getSite().getBranch(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		
		// The cache key is built from the rules to execute alone, not from the request context.
		RulesEngineValuesKey key = new RulesEngineValuesKey(builder.getRulesToExecute());
		RulesEngineCacheData cacheData = getCachedValues(key);
		if (null == cacheData)
		{
			cacheData = new RulesEngineCacheData();
			Document valuesXml = null;
			RulesEngineClientRequest reValuesRequest = new RulesEngineClientRequest(ContentService.getInstance().getBaseURI(), encodedProject);
			reValuesRequest.setRequestDocument(builder.getRequestDocument());

			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Request VALUES using:\r\n"+reValuesRequest);
			}
			
			RulesEngineClientResponse reResponse = client.executeRule(reValuesRequest);
			valuesXml = reResponse.getResponseDocument();

			// An engine error or a non-200 status returns an Error element built from the
			// response, the base URI and a copy of the request. The execute step is then skipped
			// and nothing is cached.
			if (null != valuesXml.getRootElement().element("error"))
			{
				Element eError = DocumentHelper.createElement("Error");
				eError.addElement("message").addText("Rules engine error detected when requesting input model values");
				eError.addElement("baseUri").addCDATA(reValuesRequest.getBaseUri());
				eError.addElement("response").add((Node)valuesXml.getRootElement().detach());
				eError.addElement("response_body").addCDATA(reValuesRequest.getRequestDocument());
				eError.add(builder.getRequestDocument().getRootElement().createCopy());
				mLogger.error(eError.asXML());
				return eError;
			}

			if (200 != reResponse.getStatus())
			{
				mLogger.error("Status code for "+reValuesRequest.getBaseUri()+" was not 200: "+reResponse.getResponse());
				Element eError = DocumentHelper.createElement("Error");
				eError.addElement("message").addText("Status code for query rules engine for input model values was not 200: "+reValuesRequest.getBaseUri());
				eError.addElement("baseUri").addCDATA(reValuesRequest.getBaseUri());
				eError.addElement("response").add((Node)valuesXml.getRootElement().detach());
				eError.add(builder.getRequestDocument().getRootElement().createCopy());
				mLogger.error(eError.asXML());
				return eError;
			}

			// Only bean-backed values are kept; a null or any other Value is logged at warn level
			// and dropped.
			for (Element valueElement : valuesXml.getRootElement().elements("Value"))
			{
				Value v = mFactory.createValue(valueElement);
				if (null != v && v instanceof ValueBeanBacked)
				{
					cacheData.getValues().add((ValueBeanBacked)v);
				}
				else
				{
					if (mLogger.isWarnEnabled())
					{
						mLogger.warn("Ignoring Value returned by rules engine that is not bean backed: "+valueElement.asXML());
					}
				}
			}
			// Reached only when the fetch succeeded, so error responses are never cached, while an
			// empty value list still is.
			putCacheValues(key, cacheData);
		}
		
		// Publishing adds an input element to the builder's request document, which the execute
		// request below sends. With no values the request goes out without it. Values can read the
		// request context under the key "context".
		if (cacheData.getValues().size() > 0)
		{
			Map<String,Object> objects = new HashMap<String,Object>();
			objects.put("context",context);
			builder.addInputModelValues(objects, cacheData.getValues());
		}

		/*
		 * Execute the rules with provided values
		 */
		RulesEngineClientRequest reExecuteRequest = new RulesEngineClientRequest(ContentService.getInstance().getBaseURI(), encodedProject);
		reExecuteRequest.setRequestDocument(builder.getRequestDocument());
		reExecuteRequest.setType(RulesEngineClientRequest.REREQUEST_TYPE.EXECUTE);

		if (mLogger.isDebugEnabled())
		{
			mLogger.debug("Request EXECUTE using:\r\n"+reExecuteRequest);
		}
		
		RulesEngineClientResponse reResponse = client.executeRule(reExecuteRequest);
		Document rulesengineXml = reResponse.getResponseDocument();
		
		Element root = rulesengineXml.getRootElement();
		// An error on execution is logged with the base URI and the request attached, but the root
		// is still returned as on success, so callers must check for the error child themselves.
		if (null != root.element("error"))
		{
			root.addElement("response").add((Node)rulesengineXml.getRootElement().createCopy());
			root.addElement("baseUri").addCDATA(reExecuteRequest.getBaseUri());
			root.add(builder.getRequestDocument().getRootElement().createCopy());
			mLogger.error(root.asXML());			
		}
		
		
		// Detaching frees the element from its document so the caller can add it elsewhere.
		return (Element)root.detach();
	}

	protected void putCacheValues(RulesEngineValuesKey key, RulesEngineCacheData data)
	{		
	}

	protected RulesEngineCacheData getCachedValues(RulesEngineValuesKey key)
	{
		return null;
	}
}
