/*
 * Represents one site-map node built on NodeTreeNode, carrying link settings, query strings,
 * visibility flags and aliases. getDependantURIs turns the link type into the URIs the node
 * depends on: "page" becomes a page-link URI resolved against the site, "url" becomes an external
 * URI, and "none" yields nothing. updateReferences changes nothing. The logger is transient and is
 * rebuilt in readObject, so a deserialized node can still log.
 */
package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.nodetree.NodeTreeNode;
import com.melvaza.livesite.model.page.DependantURIHolderIfc;
import com.melvaza.livesite.model.property.PageLinkProperty;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** * represent one node in the Site Map * */
public class SiteMapNode extends NodeTreeNode implements DependantURIHolderIfc
{
    private final static long serialVersionUID = 1L;
    /**
     * Transient, so it is not serialized; readObject assigns it again because it comes back null.
     */
    protected transient Log   mLogger          = LogFactory.getLog( getClass() );
    /** * id of the node * */
    protected String          mId              = null;
    /** * alias of the node * */
    protected String          mAlias           = "";
    /** * type of the node link * */
    protected String          mLinkType        = "none";
    /** * location of the target for the node url * */
    protected String          mLinkTarget      = "";
    /** * location of the popup url for the node url * */
    protected String          mLinkPopupId       = "";    
    /** * url to target, if any * */
    protected String          mUrl             = "";
    /** * query string to be passed, if any * */
    protected String[]        mQueryStrings      = new String[0];
    /** * indicates whether query string data should be propagated to the next * page * */
    protected boolean         mPreserveQueryStringData = false;
    /** * indicates whether this node should be shown in the site map * */
    protected boolean         mVisibleInSiteMap    = false;
    /** * indicates whether this node should be shown in the breadcrumbs * */
    protected boolean         mVisibleInBreadCrumbs = false;
    /** * alias of node * */
    protected String[]        mAliases         = new String[0];

    /**
     * Returns the node id
     * 
     * @return String Node's id
     */
    public String getId()
    {
        return mId;
    }

    /**
     * Set the node ID.
     * 
     * @param id node ID
     */
    public void setID( String id )
    {
        this.mId = id;
    }

    public String getAlias()
    {
        return this.mAlias;
    }

    public void setAlias( String alias )
    {
        this.mAlias = alias;
    }

    public String getLinkType()
    {
        return this.mLinkType;
    }

    public void setLinkType( String linkType )
    {
        this.mLinkType = linkType;
    }

    public String getLinkTarget()
    {
        return this.mLinkTarget;
    }

    public void setLinkTarget( String linkTarget )
    {
        this.mLinkTarget = linkTarget;
    }

    public boolean getPreserveQueryStringData()
    {
        return this.mPreserveQueryStringData;
    }

    public void setPreserveQueryStringData( boolean preserveQueryStringData )
    {
        this.mPreserveQueryStringData = preserveQueryStringData;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in the node;
     * getAliases behaves the same way.
     */
    public String[] getQueryStrings()
    {
        return this.mQueryStrings;
    }

    /**
     * Keeps the given array reference, including null, with no copy or check.
     */
    public void setQueryStrings( String[] queryStrings )
    {
        this.mQueryStrings = queryStrings;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl( String url )
    {
        this.mUrl = url;
    }

    public boolean getVisibleInBreadCrumbs()
    {
        return this.mVisibleInBreadCrumbs;
    }

    public void setVisibleInBreadCrumbs( boolean visibleInBreadCrumbs )
    {
        this.mVisibleInBreadCrumbs = visibleInBreadCrumbs;
    }

    public boolean getVisibleInSiteMap()
    {
        return this.mVisibleInSiteMap;
    }

    public void setVisibleInSiteMap( boolean visibleInSiteMap )
    {
        this.mVisibleInSiteMap = visibleInSiteMap;
    }

    public String getLinkPopupId() { 
        return mLinkPopupId; 
    }

    public void setLinkPopupId(String popupId) { 
        mLinkPopupId = popupId; 
    }

    /**
     * Includes the inherited mAllowChildren, mDescription, mName and mResourceKey but not mId.
     */
    public String toString()
    {
        return new ToStringBuilder( (Object)this ).append( "mAlias", mAlias )
                .append( "mAllowChildren", mAllowChildren )
                .append( "mDescription", mDescription )
                .append( "mLinkType", mLinkType )
                .append( "mLinkTarget", mLinkTarget )
                .append( "mLinkPopupId", mLinkPopupId )
                .append( "mName", mName )
                .append( "mPreserveQueryStringData", mPreserveQueryStringData )
                .append( "mQueryStrings", mQueryStrings )
                .append( "mResourceKey", mResourceKey )
                .append( "mUrl", mUrl )
                .append( "mVisibleInBreadCrumbs", mVisibleInBreadCrumbs )
                .append( "mVisibleInSiteMap", mVisibleInSiteMap ).append(
                        "mAliases", mAliases ).toString();
    }

    public String[] getAliases()
    {
        return this.mAliases;
    }

    public void setAliases( String[] aliases )
    {
        this.mAliases = aliases;
    }

    /**
     * Builds a new set on each call. A node still at the default type "none" returns an empty set.
     * Any other unknown type is logged with the node id and also gives an empty set. A null link
     * type throws NullPointerException at the first equals.
     */
    public Set<DependentURI> getDependantURIs(EndUserSite site)
    {
        Set<DependentURI> uris = new HashSet<>();
        if (mLinkType.equals("page"))
        {
            // mUrl holds a page reference here, which PageLinkProperty.getPagePath turns into a
            // path within the site.
            uris.add(DependentURI.createSiteMapPageLinkURI(PageLinkProperty.getPagePath(site, mUrl))); 
        }
        else if (mLinkType.equals("url"))
        {
            // mUrl is used as the external URI unchanged.
            uris.add(DependentURI.createExternalURI(mUrl)); 
        }
        else if (!mLinkType.equals("none"))
        {
            mLogger.error("unknown node type [" + mLinkType + "] for " + getId());
        }
        return uris;
    }
    
    /**
     * Ignores both arguments and always returns false; no field of the node is rewritten.
     */
    public boolean updateReferences(EndUserSite site, Map<String, String> paths)
    {
        return false;
    }

    /**
     * Only the default serialization runs; the transient logger is skipped.
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
    }
    
    /**
     * Field initializers do not run during deserialization, so without this assignment mLogger
     * would stay null and getDependantURIs would fail when it logs an unknown type.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        mLogger = LogFactory.getLog(getClass());
    }

}
