/*
 * Holds the inputs for creating a new site from an existing one: the original and new Site
 * objects, their directories, whether to make a localized rendition, and the set of page paths to
 * create. The caller fills it through setters. addSitePages reads mNewSite, and
 * copyAssetsFromOriginal reads both mNewSite and mOriginalSite, so those must be set before either
 * call. Calling copyAssetsFromOriginal before addSitePages lets blank start, error or login pages
 * fall back to the original's values before they are gathered.
 */
package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.livesite.model.Site;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CreateSiteManifest
{

    protected Site mOriginalSite;
    protected Site mNewSite;
    protected CSDir mOriginalSiteDir;
    protected CSDir mNewSiteDir;
    protected boolean mCreateLocalizedRendition;
    /**
     * Raw set holding page path strings; because it is a Set, adding the same path twice keeps one
     * copy.
     */
    protected Set mPages = new HashSet();

    public Site getOriginalSite()
    {
        return mOriginalSite;
    }

    public void setOriginalSite(Site originalSite)
    {
        this.mOriginalSite = originalSite;
    }

    public CSDir getOriginalSiteDir()
    {
        return mOriginalSiteDir;
    }

    public void setOriginalSiteDir(CSDir originalSiteDir)
    {
        this.mOriginalSiteDir = originalSiteDir;
    }

    public CSDir getNewSiteDir()
    {
        return mNewSiteDir;
    }

    public void setNewSiteDir(CSDir newSiteDir)
    {
        this.mNewSiteDir = newSiteDir;
    }

    public boolean getCreateLocalizedRendition()
    {
        return mCreateLocalizedRendition;
    }

    public void setCreateLocalizedRendition(boolean createLocalizedRendition)
    {
        this.mCreateLocalizedRendition = createLocalizedRendition;
    }

    public void addPage(String page)
    {
        mPages.add(page);
    }

    public void addPages(String[] pages)
    {
        mPages.addAll(Arrays.asList(pages));
    }

    public void addSitePages()
    {
        // The start page is added even when its name is empty, whereas the error and login pages
        // are added only when their names are longer than zero.
        mPages.add(mNewSite.getStartPage());
        if (0 < mNewSite.getErrorPage().length())
        {
            mPages.add(mNewSite.getErrorPage());
        }
        if (0 < mNewSite.getLoginPage().length())
        {
            mPages.add(mNewSite.getLoginPage());
        }
    }

    /**
     * Each of the three page names is taken from the original only when the new site's name is
     * empty. Resources, the privacy flag, the layout config and the internal properties are always
     * overwritten with the original's, so any values set on the new site earlier are lost.
     */
    public void copyAssetsFromOriginal()
    {
        if (0 == mNewSite.getStartPage().length())
        {
            mNewSite.setStartPage(mOriginalSite.getStartPage());
        }
        if (0 == mNewSite.getErrorPage().length())
        {
            mNewSite.setErrorPage(mOriginalSite.getErrorPage());
        }
        if (0 == mNewSite.getLoginPage().length())
        {
            mNewSite.setLoginPage(mOriginalSite.getLoginPage());
        }
        mNewSite.setResources(mOriginalSite.getResources());
        mNewSite.setIsPrivate(mOriginalSite.getIsPrivate());
        mNewSite.setPageLayoutConfigInfo(mOriginalSite.getPageLayoutConfigInfo());
        mNewSite.setInternalProperties(mOriginalSite.getInternalProperties());
    }

    public Set<String> getPages()
    {
        return mPages;
    }

    /**
     * Replaces the whole set, so pages added before this call are dropped.
     */
    public void setPages(Set<String> pages)
    {
        this.mPages = pages;
    }

	public Site getNewSite()
	{
		return mNewSite;
	}

	public void setNewSite(Site newSite)
	{
		this.mNewSite = newSite;
	}
}
