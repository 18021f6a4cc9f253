/*
 * Request context for the runtime path. It carries the parsed request URL and the servlet filter
 * chain, installs a RuntimeUrlHelper that reads the URL type from that parser, and runs rules
 * through a fresh RulesEngineRuntimeExecutor on each call.
 */
package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.rules.engine.RulesEngineRuntimeExecutor;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.helper.RuntimeUrlHelper;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;

import org.dom4j.Element;

public class RuntimeRequestContext extends BaseRequestContext
{
   protected URLParser mUrlParser = null;
   protected FilterChain mChain = null;

   public RuntimeRequestContext()
   {
      // The helper keeps this context and casts it back, so its URL type lookup works only after
      // setUrlParser has been called.
      mUrlHelper = new RuntimeUrlHelper(this);
   }

   public URLParser getUrlParser()
   {
      return mUrlParser;
   }

   public void setUrlParser(URLParser urlParser)
   {
      mUrlParser = urlParser;
   }

   public FilterChain getChain()
   {
      return mChain;
   }

   public void setChain(FilterChain chain)
   {
      mChain = chain;
   }



   @Override
   public void executeRules( Element target, List<RuleExecDef> rulesToExecute, Map<String,String> actionParameters, List<String> contentTypes, boolean isStopOnFirstTrue, String eventVisitor )
   {
      RulesEngineRuntimeExecutor executor = new RulesEngineRuntimeExecutor();
      Element result = executor.executeRule( this, rulesToExecute, isStopOnFirstTrue, eventVisitor );
      // actionParameters and contentTypes reach only the result processing, not the executor.
      processRulesResults( target, result, actionParameters, contentTypes, null != eventVisitor );
   }

}
