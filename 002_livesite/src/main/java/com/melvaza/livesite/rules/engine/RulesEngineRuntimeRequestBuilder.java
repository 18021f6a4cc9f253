/*
 * Fills the base request document for runtime execution with each rule's element, an optional stop
 * flag, an event-visitor setting and, when any rule is a segment, an ordering post-processor.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class RulesEngineRuntimeRequestBuilder extends RulesEngineBaseRequestBuilder
{
	protected final transient Log mLogger = LogFactory.getLog(getClass());
	
	public RulesEngineRuntimeRequestBuilder(BaseRequestContext context, List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor)
	{
		super(rulesToExecute, isStopOnFirstTrue, eventVisitor);
		
		if ((null != eventVisitor) && mLogger.isWarnEnabled())
		{
			mLogger.warn("EventVisitor attribute is set on a rule Datum, possible performance impact.");
		}
		
		// Runs after super and after the field initialisers, so mRequest and mLogger are both
		// ready.
		buildRequest();
	}

	private void buildRequest()
	{
		Element eRulesToExecute = mRequest.getRootElement().addElement("rules-to-execute");

		boolean hasSegment=false;
		
		for (RuleExecDef ruledef : mRulesToExecute)
		{
			if ( mLogger.isDebugEnabled() ) 	mLogger.debug("Adding rule for runtime execution: " + ruledef);
								
			// Stays true once any rule is a segment.
			hasSegment |= ruledef.isSegment();
			
			eRulesToExecute.add(ruledef.toElement());				
		}
		
		if (mIsStopOnFirstTrue)
		{
			mRequest.getRootElement().addElement("StopOnFirstTrue");
		}
		
		if (null == mEventVisitor)
		{
	 		// With no visitor given, the text follows the enabled log level: debug gives "5", info
	 		// "4", warn "3". With none of these enabled, no EventVisitor element is written.
	 		if ( mLogger.isDebugEnabled() ) {
    			mRequest.getRootElement().addElement( "EventVisitor" ).setText( "5" );
			}
 			else if ( mLogger.isInfoEnabled() ) {
	             mRequest.getRootElement().addElement( "EventVisitor" ).setText( "4" );
			}
			else if ( mLogger.isWarnEnabled() ) {
	             mRequest.getRootElement().addElement( "EventVisitor" ).setText( "3" );
			}			
		}
		else
		{
			mRequest.getRootElement().addElement("EventVisitor").setText(mEventVisitor);			
		}
		
		if (hasSegment)
		{
			// Only one post-processor is added, however many segment rules there are.
			Element postProcessor = mRequest.getRootElement().addElement("post-processor");
			postProcessor.addAttribute("Name", "OrderSegments");
		}
	}
}
