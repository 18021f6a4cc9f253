package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.rules.engine.RulesEngineRuntimeExecutor;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.helper.RuntimeUrlHelper;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;

import org.dom4j.Element;

/**
 * RuntimeRequestContext is a runtime extension of the BaseRequestContext.<br>
 * 
 * <pre>
 * RequestContext <-- BaseRequestContext <-- RuntimeRequestContext
 * </pre>
 * 
 * In addition, it maintains references to:
 * <ul>
 * <li>the URLParser</li>
 * <li>the FilterChain</li>
 * </ul>
 * 
 * 
 */
public class RuntimeRequestContext extends BaseRequestContext {
    /*---------------------------------
     | M E M B E R   V A R I A B L E S 
     ---------------------------------*/
    // parser for urls used in this request
    protected URLParser mUrlParser = null;
    /**
     * Null until setChain is called.
     */
    protected FilterChain mChain = null;

    /*-------------------------------------------
     | C O N S T R U C T O R 
     --------------------------------------------*/
    /**
     * Creates default RequestContext
     */
    public RuntimeRequestContext() {
        // The helper is given this context so it builds URLs for the current request.
        mUrlHelper = new RuntimeUrlHelper(this);
    }

    /**
     * Gets the URLParser of this request context
     * 
     * @return URLParser of this request context
     */
    public URLParser getUrlParser() {
        return mUrlParser;
    }

    /**
     * Sets the url parser for handling urls currently used in this request.
     * 
     * @param urlParser
     *            URLParser to set
     */
    public void setUrlParser(URLParser urlParser) {
        mUrlParser = urlParser;
    }

    /**
     * Gets the filter chain
     * 
     * @return FilterChain
     */
    public FilterChain getChain() {
        return mChain;
    }

    /**
     * sets the FilterChain
     * 
     * @param chain
     *            FilterChain to set
     */
    public void setChain(FilterChain chain) {
        mChain = chain;
    }

    /**
     * Runs the given rules against this context, then converts the engine's result into LiveSite's
     * format under target. A new executor is created on each call. A non-null eventVisitor tells
     * processRulesResults that an event visitor is in use.
     */
    public void executeRules(Element target, List<RuleExecDef> rulesToExecute, Map<String, String> actionParameters,
            List<String> contentTypes, boolean isStopOnFirstTrue, String eventVisitor) {

        //Main call to the rules engine
        RulesEngineRuntimeExecutor executor = new RulesEngineRuntimeExecutor();

        Element result = executor.executeRule(this, rulesToExecute, isStopOnFirstTrue, eventVisitor);

        // process rules result into LiveSite internal format
        processRulesResults(target, result, actionParameters, contentTypes, (null != eventVisitor));
    }

}
