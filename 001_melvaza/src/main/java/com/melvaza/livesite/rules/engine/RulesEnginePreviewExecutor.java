/*
 * Runs rules for preview requests by wrapping the preview context in a preview request builder and
 * handing it to the shared execution path inherited from the base executor.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;

import org.dom4j.Element;

/**
 * Implementation of the rules engine executor for preview runtime request contexts
 *
 *
 */
public class RulesEnginePreviewExecutor extends RulesEngineBaseExecutor
{

	@Override
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute)
	{
		// Defaults to evaluating every rule, with no event visitor.
		return executeRule(context, rulesToExecute, false, null);
	}//executeRule

	@Override
	public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute,
		boolean isStopOnFirstTrue, String eventVisitor)
	{
		// The context must be a PreviewRequestContext; any other type fails with a
		// ClassCastException.
		RulesEnginePreviewRequestBuilder builder =
			new RulesEnginePreviewRequestBuilder((PreviewRequestContext) context, rulesToExecute,
				isStopOnFirstTrue, eventVisitor);

		return internalExecuteRule(builder, context);
	}//executeRule
}//class RulesEnginePreviewExecutor
