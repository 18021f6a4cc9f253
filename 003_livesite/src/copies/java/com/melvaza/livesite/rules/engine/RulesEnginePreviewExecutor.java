package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;

import org.dom4j.Element;

/**
 * RulesEnginePreviewExecutor collects all of the files necessary for executing a rule in the
 * Rules Engine and executes them.  The executor is normally created in the context of a 
 * specific page request, so the page resource data is available for the baselines.
 *
 */
public class RulesEnginePreviewExecutor extends RulesEngineBaseExecutor
{
    /**
     * Executes a collection of Rules on the XML Rules Engine.  The executor is created in the
     * context of a page request.  The page request provides resource data that is used when
     * building the execution request.
     *
     * @param context the preview request context
     * @param rulesToExecute the collection of rules to run
     *
     * @return the results from the XML Rules Engine
     */
    public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute)
    {
    	// By default every rule runs instead of stopping at the first true statement. A null
    	// visitor lets the builder derive the level from its log level.
    	return executeRule(context, rulesToExecute, false, null);
    }
    
    /**
     * Executes a collection of Rules on the XML Rules Engine.  The executor is created in the
     * context of a page request.  The page request provides resource data that is used when
     * building the execution request.
     *
     * @param context the preview request context
     * @param rulesToExecute the collection of rules to run 
     * @param isStopOnFirstTrue a flag for stopping the engine run on the first statement that evaluates to true
     * @param eventVisitor the event visitor level, or null to derive it from the log level
     * @return the results from the XML Rules Engine
     */
    public Element executeRule(BaseRequestContext context, List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor)
    {
        // The cast requires a PreviewRequestContext, and any other context type fails with a
        // ClassCastException. The builder assembles the whole request inside its constructor.
        RulesEnginePreviewRequestBuilder builder = new RulesEnginePreviewRequestBuilder((PreviewRequestContext) context, rulesToExecute, isStopOnFirstTrue, eventVisitor);
        return internalExecuteRule(builder, context);
    }
}
