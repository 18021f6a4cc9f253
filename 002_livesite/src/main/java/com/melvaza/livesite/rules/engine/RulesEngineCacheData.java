/*
 * Serializable holder for the bean-backed values fetched from the rules engine, filled in place
 * through getValues.
 */
package com.melvaza.livesite.rules.engine;

import com.melvaza.wcm.rules.engine.value.ValueBeanBacked;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class RulesEngineCacheData implements Serializable
{
	/**
	 * Starts empty so callers can add values directly.
	 */
	protected List<ValueBeanBacked> mValues = new LinkedList<ValueBeanBacked>();
	private static final long serialVersionUID = 1L;

	/**
	 * @return the values
	 */
	public List<ValueBeanBacked> getValues()
	{
		return mValues;
	}
}
