/*
 * Holds a site directory, its list of modified files and an expanded flag, and orders these beans
 * by directory name. A bean with a null directory counts as the general bean and sorts after the
 * others.
 */
package com.melvaza.livesite.iw.portlet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSDir;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SitePagesBean implements Comparable
{
	protected CSDir mSiteDir = null;
	protected List mModifiedFiles = new ArrayList();
	protected boolean mExpanded = false;
	protected final Log mLogger = LogFactory.getLog(getClass());

	public List getModifiedFiles() 
	{
		return mModifiedFiles;
	}

	public void setModifiedFiles(List modifiedFiles) 
	{
		this.mModifiedFiles = modifiedFiles;
	}

	public CSDir getSiteDir() 
	{
		return mSiteDir;
	}

	public void setSiteDir(CSDir siteDir) 
	{
		this.mSiteDir = siteDir;
	}

	public boolean isExpanded() 
	{
		return mExpanded;
	}

	public void setExpanded(boolean expanded) 
	{
		this.mExpanded = expanded;
	}

	public boolean isGeneralBean() 
	{
		return mSiteDir == null;
	}

	public int compareTo(Object o) 
	{
		try
		{
			SitePagesBean bean = (SitePagesBean) o;
			// Checked before the argument, so a general receiver returns 1 even when compared with
			// another general bean.
			if(isGeneralBean())
			{
				return 1;
			}
			else if(bean.isGeneralBean())
			{
				return -1;
			}
			return getSiteDir().getName().compareTo(bean.getSiteDir().getName());
		}
		catch (CSException e) 
		{
			mLogger.error("Unable to access site dir", e);
		}
		// Reached only when reading a name fails; the error is logged and the two beans count as
		// equal.
		return 0;
	}
}
