package com.melvaza.livesite.iw.impl;

import com.melvaza.livesite.iw.BackingStoreServiceItem;

/**
 * A store, branch or workarea that the backing store service makes sure exists at start-up,
 * with the description it gets and the designation it is looked up by (for example
 * livesite.templateBranch).
 */
public class BaseBackingStoreServiceItem implements BackingStoreServiceItem
{
	private String mVpath;
	private String mDescription;
	private String mDesignation;

	public String getVpath()
	{
		return mVpath;
	}
	public void setVpath(String vpath)
	{
		mVpath = vpath;
	}

	public String getDescription()
	{
		return mDescription;
	}
	public void setDescription(String description)
	{
		mDescription = description;
	}

	public String getDesignation()
	{
		return mDesignation;
	}
	public void setDesignation(String designation)
	{
		mDesignation = designation;
	}

	public String toString()
	{
		return mDesignation + "=" + mVpath;
	}
}
