/*
 * Runs rules at runtime by building a RulesEngineRuntimeRequestBuilder from the call's arguments
 * and passing it to the inherited internalExecuteRule. Cached values are read and written through
 * a single static Cache bean, so every executor instance shares it.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.runtime.cache.Cache;
import com.melvaza.livesite.runtime.cache.RulesEngineValuesKey;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;

import org.dom4j.Element;

public class RulesEngineRuntimeExecutor extends RulesEngineBaseExecutor {

    /**
     * Looked up from the Spring web context when the class is initialised, so that context must
     * already be available at first use.
     */
    private static Cache mValuesCache = (Cache) WebApplicationContextUtils
            .getBean("runtime.cache.RulesEngineValuesCache");

    @Override
    public Element executeRule(BaseRequestContext context,
                               List<RuleExecDef> rulesToExecute) {
        // Defaults to not stopping on the first true result, with a null event visitor.
        return executeRule(context, rulesToExecute, false, null);
    }

    @Override
    public Element executeRule(BaseRequestContext context,
                               List<RuleExecDef> rulesToExecute,
                               boolean isStopOnFirstTrue,
                               String eventVisitor) {
        RulesEngineRuntimeRequestBuilder builder = new RulesEngineRuntimeRequestBuilder(context, rulesToExecute, isStopOnFirstTrue, eventVisitor);
        return internalExecuteRule(builder, context);
    }

    @Override
    protected RulesEngineCacheData getCachedValues(RulesEngineValuesKey key) {
        // Casts whatever the cache holds for the key to RulesEngineCacheData.
        return (RulesEngineCacheData) mValuesCache.get(key);
    }

    @Override
    protected void putCacheValues(RulesEngineValuesKey key,
                                  RulesEngineCacheData data) {
        mValuesCache.put(key, data);
    }
}
