package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.model.nodetree.NodeTreeRoot;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * extends NodeTreeRoot, indicating permission and name of the site map.
 */
public class SiteMapRoot extends NodeTreeRoot {

    /**
     * Whether the current user has permission to edit pages in the corresponding site.
     */
    protected boolean mCanEditPage = false;
    /**
     * Whether the current user has permission to edit page properties in the corresponding site.
     */
    protected boolean mCanEditPageProperties = false;

    /**
     * Whether the current user has permission to edit the UI editor page tags.
     */
    protected boolean mCanEditPageTagUI = false;

    /**
     * Whether the current user has permission to edit the corresponding site.
     */
    protected boolean mCanEditSite = false;

    /**
     * Whether the current user has permission to create the corresponding site.
     */
    protected boolean mCanCreateSite = false;

    /**
     * Whether the sitemap can be edited.
     */
    protected boolean mCanEditSiteMap = false;

    /**
     * Whether segments can be enabled or disabled.
     */
    protected boolean mCanEnableDisableSegment = false;

    /**
     * Whether the segments associated with this sitemap can be edited.
     */
    protected boolean mCanEditSegment = false;

    /**
     * Whether the taxonomies associated with this sitemap can be edited.
     */
    protected boolean mCanEditTaxonomy = false;

    /**
     * site name.
     */
    protected String mSiteName = null;

    /**
     * ctor.
     */
    public SiteMapRoot() {
    }

    /**
     * 
     * @param label label
     * @param vpath vpath
     * @param nodeId node id
     */
    public SiteMapRoot(final String label, final String vpath, final String nodeId) {
        // Only label, vpath and node id are passed up; every permission flag stays false and
        // mSiteName stays null until their setters are called.
        super(label, vpath, nodeId);
    }

    /**
     * getter for page edit permission.
     * 
     * @return can edit page boolean
     */
    public boolean getCanEditPage() {
        return this.mCanEditPage;
    }

    /**
     * setter for page edit permission.
     * 
     * @param canEditPage can edit page boolean
     */
    public void setCanEditPage(final boolean canEditPage) {
        // Each permission flag is independent: setting one never changes another, for example
        // mCanEditPageProperties is left alone.
        this.mCanEditPage = canEditPage;
    }

    /**
     * getter for page properties edit permission.
     * 
     * @return can edit page properties boolean
     */
    public boolean getCanEditPageProperties() {
        return this.mCanEditPageProperties;
    }

    /**
     * setter for page properties edit permission.
     * 
     * @param canEditPageProperties can edit page properties boolean
     */
    public void setCanEditPageProperties(final boolean canEditPageProperties) {
        this.mCanEditPageProperties = canEditPageProperties;
    }

    /**
     * getter for page tag UI edit permission.
     * 
     * @return can edit page tag UI boolean
     */
    public boolean getCanEditPageTagUI() {
        return this.mCanEditPageTagUI;
    }

    /**
     * setter for page tag UI edit permission.
     * 
     * @param canEditPageTagUI can edit page tag UI boolean
     */
    public void setCanEditPageTagUI(final boolean canEditPageTagUI) {
        this.mCanEditPageTagUI = canEditPageTagUI;
    }

    /**
     * getter for site edit permission.
     * 
     * @return can edit site boolean
     */
    public boolean getCanEditSite() {
        return this.mCanEditSite;
    }

    /**
     * setter for site edit permission.
     * 
     * @param canEditSite can edit site boolean
     */
    public void setCanEditSite(final boolean canEditSite) {
        // Setting mCanEditSite does not change mCanCreateSite or mCanEditSiteMap; each must be set
        // on its own.
        this.mCanEditSite = canEditSite;
    }

    /**
     * getter for site create permission.
     * 
     * @return can create site boolean
     */
    public boolean getCanCreateSite() {
        return this.mCanCreateSite;
    }

    /**
     * setter for site create permission.
     * 
     * @param canCreateSite can create site boolean
     */
    public void setCanCreateSite(final boolean canCreateSite) {
        this.mCanCreateSite = canCreateSite;
    }

    /**
     * getter for site map edit permission.
     * 
     * @return can edit site map boolean
     */
    public boolean getCanEditSiteMap() {
        return this.mCanEditSiteMap;
    }

    /**
     * setter for site map edit permission.
     * 
     * @param canEditSiteMap can edit site map boolean
     */
    public void setCanEditSiteMap(final boolean canEditSiteMap) {
        this.mCanEditSiteMap = canEditSiteMap;
    }

    /**
     * getter for site map enable disable segment permission.
     * 
     * @return can enable disable segment boolean
     */
    public boolean getCanEnableDisableSegment() {
        return this.mCanEnableDisableSegment;
    }

    /**
     * setter for site map enable disable segment permission.
     * 
     * @param canEnableDisableSegment can enable disable segment boolean
     */
    public void setCanEnableDisableSegment(final boolean canEnableDisableSegment) {
        // This flag is separate from mCanEditSegment, so either one can be true while the other
        // stays false.
        this.mCanEnableDisableSegment = canEnableDisableSegment;
    }

    /**
     * getter for site map edit segment permission.
     * 
     * @return can edit segment boolean
     */
    public boolean getCanEditSegment() {
        return this.mCanEditSegment;
    }

    /**
     * setter for site map edit segment permission.
     * 
     * @param canEditSegment can edit segment boolean
     */
    public void setCanEditSegment(final boolean canEditSegment) {
        this.mCanEditSegment = canEditSegment;
    }

    /**
     * getter for site map edit taxonomy permission.
     * 
     * @return can edit taxonomy boolean
     */
    public boolean getCanEditTaxonomy() {
        return this.mCanEditTaxonomy;
    }

    /**
     * setter for site map edit taxonomy permission.
     * 
     * @param canEditTaxonomy can edit taxonomy boolean
     */
    public void setCanEditTaxonomy(final boolean canEditTaxonomy) {
        this.mCanEditTaxonomy = canEditTaxonomy;
    }

    /**
     * getter for site map site name.
     * 
     * @return site name string
     */
    public String getSiteName() {
        // Null unless setSiteName has been called; there is no default name.
        return this.mSiteName;
    }

    /**
     * setter for site map site name.
     * 
     * @param siteName site name
     */
    public void setSiteName(final String siteName) {
        // The value is stored as given, and null is accepted.
        this.mSiteName = siteName;
    }

    /**
     * 
     * @return sitemap root string
     */
    @Override
    public String toString() {
        // Only the fields declared in this class are printed; state inherited from NodeTreeRoot is
        // not.
        return new ToStringBuilder(this).append("mCanEditPage", this.mCanEditPage)
                .append("mCanEditPageProperties", this.mCanEditPageProperties)
                .append("mCanEditPageTagUI", this.mCanEditPageTagUI).append("mCanEditSite", this.mCanEditSite)
                .append("mCanCreateSite", this.mCanCreateSite).append("mCanEditSiteMap", this.mCanEditSiteMap)
                .append("mCanEditSegment", this.mCanEditSegment).append("mCanEditTaxonomy", this.mCanEditTaxonomy)
                .append("mCanEnableDisableSegment", this.mCanEnableDisableSegment)
                .append("mSiteName", this.mSiteName).toString();
    }
}
