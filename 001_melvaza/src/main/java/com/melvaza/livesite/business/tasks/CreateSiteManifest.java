package com.melvaza.livesite.business.tasks;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.livesite.model.Site;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds what is needed to create a new site from an existing one: both sites and directories, the
 * pages to carry over and option flags.
 */
public class CreateSiteManifest {
    protected Site mOriginalSite;
    protected Site mNewSite;
    protected CSDir mOriginalSiteDir;
    protected CSDir mNewSiteDir;
    protected boolean mCreateLocalizedRendition;
    protected boolean isECEnabled = false;
    /**
     * Defaults to an empty string, not null.
     */
    private String projectId = "";

    /**
     * A set, so a page added more than once is kept once.
     */
    protected Set mPages = new HashSet();

    public Site getOriginalSite() {
        return mOriginalSite;
    }

    public void setOriginalSite(Site originalSite) {
        mOriginalSite = originalSite;
    }

    public CSDir getOriginalSiteDir() {
        return mOriginalSiteDir;
    }

    public void setOriginalSiteDir(CSDir originalSiteDir) {
        mOriginalSiteDir = originalSiteDir;
    }

    public CSDir getNewSiteDir() {
        return mNewSiteDir;
    }

    public void setNewSiteDir(CSDir newSiteDir) {
        mNewSiteDir = newSiteDir;
    }

    public boolean getCreateLocalizedRendition() {
        return mCreateLocalizedRendition;
    }

    public void setCreateLocalizedRendition(boolean createLocalizedRendition) {
        mCreateLocalizedRendition = createLocalizedRendition;
    }

    public void addPage(String toAdd) {
        mPages.add(toAdd);
    }

    public void addPages(String[] toAdd) {
        mPages.addAll(Arrays.asList(toAdd));
    }

    /**
     * The start page is always added, even when empty; error and login pages only when named. The
     * new site must be set first.
     */
    public void addSitePages() {
        mPages.add(mNewSite.getStartPage());
        if (0 < mNewSite.getErrorPage().length())
            mPages.add(mNewSite.getErrorPage());

        if (0 < mNewSite.getLoginPage().length())
            mPages.add(mNewSite.getLoginPage());
    }

    /**
     * Fills only the page names that are empty on the new site, but always overwrites resources,
     * privacy, layout configuration and internal properties. Call it before addSitePages if
     * inherited page names should be in the page set.
     */
    public void copyAssetsFromOriginal() {
        if (0 == mNewSite.getStartPage().length())
            mNewSite.setStartPage(mOriginalSite.getStartPage());

        if (0 == mNewSite.getErrorPage().length())
            mNewSite.setErrorPage(mOriginalSite.getErrorPage());

        if (0 == mNewSite.getLoginPage().length())
            mNewSite.setLoginPage(mOriginalSite.getLoginPage());

        mNewSite.setResources(mOriginalSite.getResources());
        mNewSite.setIsPrivate(mOriginalSite.getIsPrivate());
        mNewSite.setPageLayoutConfigInfo(mOriginalSite.getPageLayoutConfigInfo());

        // WARNING - setting the internal properties of the new site to
        // be the same as the original site can cause unexpected results because
        // when the original site file is written to the new location, the cs
        // path information that is included in the site file will be out of
        // sync with what it should be. The vpath and skinfile path in the
        // internal properties will be out of sync.
        mNewSite.setInternalProperties(mOriginalSite.getInternalProperties());
    }

    public Set<String> getPages() {
        return mPages;
    }

    public void setPages(Set<String> pages) {
        this.mPages = pages;
    }

    public Site getNewSite() {
        return mNewSite;
    }

    public void setNewSite(Site newSite) {
        mNewSite = newSite;
    }

    public boolean isECEnabled() {
        return isECEnabled;
    }

    public void setIsECEnabled(boolean isECEnabled) {
        this.isECEnabled = isECEnabled;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
