/*
 * Holds the XML request document for the rules engine. It starts as an empty request root, which
 * subclasses fill with rule definitions and the base executor later extends with published input
 * values.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.wcm.rules.engine.base.RuleExecDef;
import com.melvaza.wcm.rules.engine.value.ValueBeanBacked;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public abstract class RulesEngineBaseRequestBuilder
{
	protected Document mRequest;
	protected List<RuleExecDef> mRulesToExecute;
	protected boolean mIsStopOnFirstTrue = false;
	protected String mEventVisitor = null;

	
	protected RulesEngineBaseRequestBuilder(List<RuleExecDef> rulesToExecute, boolean isStopOnFirstTrue, String eventVisitor)
	{		
		this.mRulesToExecute = rulesToExecute;
		this.mIsStopOnFirstTrue = isStopOnFirstTrue;
		this.mEventVisitor = eventVisitor;
		
		mRequest = DocumentHelper.createDocument();
		mRequest.addElement("request");		
	}
	
	public Document getRequestDocument()
	{
		return mRequest;
	}
	
	/**
	 * Each value publishes into a fresh input root using the objects map; the first failure is
	 * rethrown unchecked and stops the rest. The finished input element is then moved under
	 * request, so each call appends one more input element.
	 */
	public void addInputModelValues(Map<String,Object> objects, List<ValueBeanBacked> values )
	{
		Document inputModel = DocumentHelper.createDocument();
		inputModel.addElement("input");
		for (ValueBeanBacked value : values)
		{
			try
			{
				value.publish(objects, inputModel.getRootElement());
			}
			catch (Exception e)
			{
				throw new RuntimeException("Unable to publish value to model: "+value, e);
			}
		}
		mRequest.getRootElement().add((Node)inputModel.getRootElement().detach());
	}

	/**
	 * @return the isStopOnFirstTrue
	 */
	public boolean isStopOnFirstTrue()
	{
		return mIsStopOnFirstTrue;
	}

	/**
	 * @param isStopOnFirstTrue the isStopOnFirstTrue to set
	 */
	public void setStopOnFirstTrue(boolean isStopOnFirstTrue)
	{
		// The runtime builder writes its request during construction, so changing this afterwards
		// leaves that request document unchanged.
		mIsStopOnFirstTrue = isStopOnFirstTrue;
	}

	/**
	 * @return the rulesToExecute
	 */
	public List<RuleExecDef> getRulesToExecute()
	{
		return mRulesToExecute;
	}
}
