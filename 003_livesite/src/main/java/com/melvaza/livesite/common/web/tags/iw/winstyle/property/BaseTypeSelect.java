/*
 * Collects option beans for a select-style property tag. Option tags add LabelValueBean entries
 * through the OptionContainerIfc methods, and getOptions returns the same live list.
 */
package com.melvaza.livesite.common.web.tags.iw.winstyle.property;

import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.common.web.tags.select.OptionContainerIfc;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTypeSelect extends BaseType implements OptionContainerIfc
{

	private static final long serialVersionUID = 1L;
	/**
	 * Entries accumulate until resetOptions clears them, and duplicates are kept.
	 */
	private List mOptions = new ArrayList();

	public void addOption(LabelValueBean option)
	{
		mOptions.add(option);
	}

	public List getOptions()
	{
		return mOptions;
	}

	public void resetOptions()
	{
		mOptions.clear();
	}
}
