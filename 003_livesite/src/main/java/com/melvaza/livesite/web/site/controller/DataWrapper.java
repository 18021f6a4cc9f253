package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.model.page.ComponentData;

import java.util.List;

/**
 * A data wrapper for component data
 */
public class DataWrapper extends ComponentData
{
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	private ComponentData mData;
	private List mProperties;

	public DataWrapper(ComponentData data)
	{
		mData = data;
	}

	/**
	 * returns the List of data Properties for this component
	 * 
	 * @return List collection of data properties
	 */
	@Override
	public List getProperties()
	{
		if (mProperties == null)
		{
			return mData.getProperties();
		}
		return mProperties;
	}

	/**
	 * @param pProperties
	 *            List collection of data properties
	 */
	public void setProperties(List pProperties)
	{
		mProperties = pProperties;
	}
}
