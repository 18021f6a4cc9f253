package com.melvaza.livesite.runtime.rendering.embedded.impl;

import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.rules.engine.RulesEngineRuntimeExecutor;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * EmbeddedRenderingContext provides a way for controllers to easily access and
 * update the contextual information regarding the current embedded request.
 * 
 */
public class EmbeddedRequestContext extends BaseRequestContext {

	/**
	 * Each context gets its own output buffer, and the embedded manager writes the page into it
	 * and parses sections from it.
	 */
	protected EmbeddedRenderingOutput mOutput = new EmbeddedRenderingOutput();

	@Override
	public boolean isNavigationAllowed() {
		return false;
	}

	/**
	 * Constructor.
	 */
	protected EmbeddedRequestContext() {
		// Starts with an empty site, which EmbeddedDataMapping.setSite replaces using the name set
		// on it.
		mSite = new EndUserSite();
	}

	/**
	 * Returns the output for this context.
	 */
	public EmbeddedRenderingOutput getOutput() {
		return mOutput;
	}

	/**
	 * Set the output for this context.
	 * 
	 * @param output
	 */
	public void setOutput(EmbeddedRenderingOutput output) {
		mOutput = output;
	}

	@Override
	public RequestContext.ContextMode getMode() {
		return RequestContext.ContextMode.EMBEDDED;
	}

	public void executeRules(Element target, List<RuleExecDef> rulesToExecute,
			Map<String, String> actionParameters, List<String> contentTypes,
			boolean isStopOnFirstTrue, String eventVisitor) {
		RulesEngineRuntimeExecutor executor = new RulesEngineRuntimeExecutor();
		Element result = executor.executeRule(this, rulesToExecute,
				isStopOnFirstTrue, eventVisitor);
		// The last argument is true only when an event visitor was given.
		processRulesResults(target, result, actionParameters, contentTypes,
				null != eventVisitor);
	}

}
