package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.model.nodetree.NodeTreeRoot;

import org.apache.commons.lang.builder.ToStringBuilder;

/** * the root of the map hierarchy * */
public class SiteMapRoot extends NodeTreeRoot
{
    /** * indicator of ability to edit page content * */
    protected boolean mCanEditPage = false;
    /** * indicator of ability to edit page properties * */
    protected boolean mCanEditPageProperties = false;
    /** * indicator of ability to edit page tag ui (page layout, url, aliases) * */
    protected boolean mCanEditPageTagUI = false;
    /** * indicator of ability to edit the site in general * */
    protected boolean mCanEditSite = false;
    /** * indicator of ability to create multiple sites * */
    protected boolean mCanCreateSite = false;
    /** * indicator of ability to edit the sitemap * */
    protected boolean mCanEditSiteMap = false;
    /** * indicator of ability to enable and disable segments * */
    protected boolean mCanEnableDisableSegment = false;
    /** * indicator of ability to edit segments * */
    protected boolean mCanEditSegment = false;
    /** * indicator of ability to edit taxonomies * */
    protected boolean mCanEditTaxonomy = false;
    /** * name of the site being edited * */
    protected String mSiteName = null;

    /**
     * All permission flags start false, so nothing is allowed until a setter grants it. mSiteName
     * stays null until it is set.
     */
    public SiteMapRoot()
    {
    }
    
    /**
     * Label, vpath and node id are passed unchanged to NodeTreeRoot. The permission flags still
     * start false.
     */
    public SiteMapRoot( String label, String vpath, String nodeId )
    {
        super( label, vpath, nodeId );
    }

    /**
     * These getters only report flags set by a caller. No permission is checked here.
     */
    public boolean getCanEditPage()
    {
        return mCanEditPage;
    }

    public void setCanEditPage( boolean canEditPage )
    {
        mCanEditPage = canEditPage;
    }

    public boolean getCanEditPageProperties()
    {
        return mCanEditPageProperties;
    }

    public void setCanEditPageProperties( boolean canEditPageProperties )
    {
        mCanEditPageProperties = canEditPageProperties;
    }

    public boolean getCanEditPageTagUI()
    {
        return mCanEditPageTagUI;
    }

    public void setCanEditPageTagUI( boolean canEditPageTagUI )
    {
        mCanEditPageTagUI = canEditPageTagUI;
    }

    public boolean getCanEditSite()
    {
        return mCanEditSite;
    }

    public void setCanEditSite( boolean canEditSite )
    {
        mCanEditSite = canEditSite;
    }

    public boolean getCanCreateSite()
    {
        return mCanCreateSite;
    }

    public void setCanCreateSite( boolean canCreateSite )
    {
        mCanCreateSite = canCreateSite;
    }

    public boolean getCanEditSiteMap()
    {
        return mCanEditSiteMap;
    }

    public void setCanEditSiteMap( boolean canEditSiteMap )
    {
        mCanEditSiteMap = canEditSiteMap;
    }

    public boolean getCanEnableDisableSegment()
    {
        return mCanEnableDisableSegment;
    }

    public void setCanEnableDisableSegment( boolean canEnableDisableSegment )
    {
        mCanEnableDisableSegment = canEnableDisableSegment;
    }

    public boolean getCanEditSegment()
    {
        return mCanEditSegment;
    }

    public void setCanEditSegment( boolean canEditSegment )
    {
        mCanEditSegment = canEditSegment;
    }

    public boolean getCanEditTaxonomy()
    {
        return mCanEditTaxonomy;
    }

    public void setCanEditTaxonomy( boolean canEditTaxonomy )
    {
        mCanEditTaxonomy = canEditTaxonomy;
    }

    public String getSiteName()
    {
        return mSiteName;
    }

    public void setSiteName( String siteName )
    {
        mSiteName = siteName;
    }

    /**
     * Lists only this class's fields, not those inherited from NodeTreeRoot.
     * mCanEnableDisableSegment appears later here than in the field order.
     */
    public String toString()
    {
        return new ToStringBuilder( this )
                .append( "mCanEditPage", mCanEditPage )
                .append( "mCanEditPageProperties", mCanEditPageProperties )
                .append( "mCanEditPageTagUI", mCanEditPageTagUI )
                .append( "mCanEditSite", mCanEditSite )
                .append( "mCanCreateSite", mCanCreateSite )
                .append( "mCanEditSiteMap", mCanEditSiteMap )
                .append( "mCanEditSegment", mCanEditSegment )
                .append( "mCanEditTaxonomy", mCanEditTaxonomy )
                .append( "mCanEnableDisableSegment", mCanEnableDisableSegment )
                .append( "mSiteName", mSiteName ).toString();
    }
}
