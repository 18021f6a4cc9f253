package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.RulesEngineValuesKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;

import org.dom4j.Element;

public class RulesEngineRuntimeExecutor extends RulesEngineBaseExecutor
{
	/**
	 * Looked up once, when the class is initialised, and shared by every instance.
	 */
	private static Cache mValuesCache = (Cache)WebApplicationContextUtils.getBean("runtime.cache.RulesEngineValuesCache");
	
	/**
	 * Execute rules without stopping on the first true rule and without an event visitor
	 */
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute)
	{
		// Defaults: run every rule and let the request builder choose the event visitor from its
		// log level.
		return executeRule(context, rulesToExecute, false, null);
	}

	/**
	 * Execute the rules, optionally stopping at the first true rule, with the given event visitor
	 */
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor)
	{
		RulesEngineRuntimeRequestBuilder builder = new RulesEngineRuntimeRequestBuilder(context, rulesToExecute, isStopOnFirstTrue, eventVisitor);
	
		return internalExecuteRule(builder, context);
	}
	
	/**
	 * These overrides mean the values request is sent once per distinct rule list for as long as
	 * the cache keeps the entry; a null result makes the caller fetch again.
	 */
	@Override
	protected RulesEngineCacheData getCachedValues(RulesEngineValuesKey key)
	{
		return (RulesEngineCacheData)mValuesCache.get(key); 
	}

	@Override
	protected void putCacheValues(RulesEngineValuesKey key, RulesEngineCacheData data)
	{
		mValuesCache.put(key, data);
	}
}
