package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;
import com.melvaza.wcm.rules.engine.factory.RulesEngineFactory;

import java.util.List;

import org.dom4j.Element;

/**
 * In RulesEngineBaseExecutor, getFactory supplies the factory that turns "Value" elements in the
 * rules engine response into Value objects.
 */
public interface RulesEngineExecutor
{
	public RulesEngineFactory getFactory();

	/**
	 * Execute the given rules
	 */
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute);

	/**
	 * Execute the given rules, optionally stopping at the first true rule, with the given event visitor
	 */
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor);
}
