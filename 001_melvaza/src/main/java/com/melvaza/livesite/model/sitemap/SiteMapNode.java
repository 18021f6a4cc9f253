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

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * node from a sitemap, extends NodeTreeNode and adds some properties unique to the site maps.
 */
public class SiteMapNode extends NodeTreeNode implements DependantURIHolderIfc {
    /**
     * serialization id.
     */
    private static final long serialVersionUID = 1L;
    /**
     * logger.
     */
    protected transient Log mLogger = LogFactory.getLog(this.getClass());
    /**
     * node id.
     */
    protected String mId;
    /**
     * node alias.
     */
    protected String mAlias = "";
    /**
     * node link type.
     */
    protected String mLinkType = "none";
    /**
     * node link target.
     */
    protected String mLinkTarget = "";
    /**
     * node popup id.
     */
    protected String mLinkPopupId = "";
    /**
     * node url.
     */
    protected String mUrl = "";
    /**
     * node query strings.
     */
    protected String[] mQueryStrings = new String[0];
    /**
     * node preserve query string data.
     */
    protected boolean mPreserveQueryStringData = false;
    /**
     * node visible in site map.
     */
    protected boolean mVisibleInSiteMap = false;
    /**
     * node visible in breadcrumbs.
     */
    protected boolean mVisibleInBreadCrumbs = false;
    /**
     * node aliases.
     */
    protected String[] mAliases = new String[0];

    /**
     * ctor.
     */
    public SiteMapNode() {
    }

    /**
     * getter for node id.
     * 
     * @return node id string
     */
    public String getId() {
        // Null until setID is called; unlike the other string fields, mId has no default.
        return mId;
    }

    /**
     * setter for node id.
     * 
     * @param id id to set
     */
    public void setID(final String id) {
        this.mId = id;
    }

    /**
     * getter for node alias.
     * 
     * @return node alias string
     */
    public String getAlias() {
        return this.mAlias;
    }

    /**
     * setter for node alias.
     * 
     * @param alias alias to set
     */
    public void setAlias(final String alias) {
        this.mAlias = alias;
    }

    /**
     * getter for node link type.
     * 
     * @return link type string
     */
    public String getLinkType() {
        return this.mLinkType;
    }

    /**
     * setter for node link type.
     * 
     * @param linkType link type to set
     */
    public void setLinkType(final String linkType) {
        this.mLinkType = linkType;
    }

    /**
     * getter for node link target.
     * 
     * @return link target string
     */
    public String getLinkTarget() {
        return this.mLinkTarget;
    }

    /**
     * setter for node link target.
     * 
     * @param linkTarget link target value to set
     */
    public void setLinkTarget(final String linkTarget) {
        this.mLinkTarget = linkTarget;
    }

    /**
     * getter for node preserve query string data.
     * 
     * @return preserve query string data boolean
     */
    public boolean getPreserveQueryStringData() {
        return this.mPreserveQueryStringData;
    }

    /**
     * setter for node preserve query string data.
     * 
     * @param preserveQueryStringData preserve query string data boolean to set
     */
    public void setPreserveQueryStringData(final boolean preserveQueryStringData) {
        this.mPreserveQueryStringData = preserveQueryStringData;
    }

    /**
     * getter for node query strings.
     * 
     * @return query strings array of strings
     */
    public String[] getQueryStrings() {
        // Returns the stored array itself, so changes made by the caller show up in this node.
        return this.mQueryStrings;
    }

    /**
     * setter for node query strings.
     * 
     * @param queryStrings query strings array of strings to set
     */
    public void setQueryStrings(final String[] queryStrings) {
        // Stores the array reference as given, with no copy and no null check.
        this.mQueryStrings = queryStrings;
    }

    /**
     * getter for node url.
     * 
     * @return url string
     */
    public String getUrl() {
        return this.mUrl;
    }

    /**
     * setter for node url.
     * 
     * @param url url to set
     */
    public void setUrl(final String url) {
        this.mUrl = url;
    }

    /**
     * getter for node visible in breadcrumbs.
     * 
     * @return visible in breadcrumbs boolean
     */
    public boolean getVisibleInBreadCrumbs() {
        return this.mVisibleInBreadCrumbs;
    }

    /**
     * setter for node visible in breadcrumbs.
     * 
     * @param visibleInBreadCrumbs visible in breadcrumbs boolean to set
     */
    public void setVisibleInBreadCrumbs(final boolean visibleInBreadCrumbs) {
        this.mVisibleInBreadCrumbs = visibleInBreadCrumbs;
    }

    /**
     * getter for visible in site map.
     * 
     * @return visible in site map boolean
     */
    public boolean getVisibleInSiteMap() {
        return this.mVisibleInSiteMap;
    }

    /**
     * setter for visible in site map.
     * 
     * @param visibleInSiteMap visible in site map boolean to set
     */
    public void setVisibleInSiteMap(final boolean visibleInSiteMap) {
        this.mVisibleInSiteMap = visibleInSiteMap;
    }

    /**
     * getter for link popup id.
     * 
     * @return link popup id string
     */
    public String getLinkPopupId() {
        return this.mLinkPopupId;
    }

    /**
     * setter for link popup id.
     * 
     * @param linkPopupId link popup id string to set
     */
    public void setLinkPopupId(final String linkPopupId) {
        this.mLinkPopupId = linkPopupId;
    }

    /**
     * 
     * @return node string
     */
    @Override
    public String toString() {
        // Lists the inherited name, description, resource key and allow-children values along with
        // this class's fields, but never mId. ToStringBuilder prints array contents, not array
        // identity.
        return new ToStringBuilder(this).append("mAlias", this.mAlias).append("mAllowChildren", this.mAllowChildren)
                .append("mDescription", this.mDescription).append("mLinkType", this.mLinkType)
                .append("mLinkTarget", this.mLinkTarget).append("mLinkPopupId", this.mLinkPopupId)
                .append("mName", this.mName)
                .append("mPreserveQueryStringData", this.mPreserveQueryStringData)
                .append("mQueryStrings", this.mQueryStrings).append("mResourceKey", this.mResourceKey)
                .append("mUrl", this.mUrl).append("mVisibleInBreadCrumbs", this.mVisibleInBreadCrumbs)
                .append("mVisibleInSiteMap", this.mVisibleInSiteMap).append("mAliases", this.mAliases).toString();
    }

    /**
     * getter for node aliases.
     * 
     * @return aliases array of strings
     */
    public String[] getAliases() {
        return this.mAliases;
    }

    /**
     * setter for node aliases.
     * 
     * @param aliases array of strings to set
     */
    public void setAliases(final String[] aliases) {
        // Stores the array reference as given, so the caller and this node share one array.
        this.mAliases = aliases;
    }

    /**
     * Returns the set of page and external links referenced by this node.
     * 
     * @param site the site
     * @return set of dependent uris
     */
    @Override
    public Set<DependentURI> getDependantURIs(final EndUserSite site) {
        Set<DependentURI> uris = new HashSet<DependentURI>();
        // mLinkType must be non-null here because equals is called on it; its default is "none".
        if (this.mLinkType.equals("page")) {
            // For a page link, mUrl is first resolved against the site by
            // PageLinkProperty.getPagePath, and only that resolved path is recorded.
            uris.add(DependentURI.createSiteMapPageLinkURI(PageLinkProperty.getPagePath(site, this.mUrl)));
        } else if (this.mLinkType.equals("url")) {
            // For a url link, mUrl is recorded unchanged as an external dependency.
            uris.add(DependentURI.createExternalURI(this.mUrl));
        } else if (!this.mLinkType.equals("none")) {
            // Any link type other than "page", "url" or "none" is logged and adds nothing, so the
            // returned set is empty, just as for "none".
            this.mLogger.error("unknown node type [" + this.mLinkType + "] for " + getId());
        }
        // A new set is built on every call and holds at most one entry.
        return uris;
    }

    /**
     * Not applicable to site node.
     * 
     * @param site the site to update
     * @param vpageUpdates the mapping from old vpage URIs to new vpage URIs
     * @return false
     */
    @Override
    public boolean updateReferences(final EndUserSite site, final Map<String, String> vpageUpdates) {
        // vpageUpdates is ignored and the node is never changed, so false always reports that
        // nothing was updated.
        return false;
    }

    /**
     * defaultWriteObject call.
     * 
     * @param out output stream
     * @throws IOException exception
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        // mLogger is transient, so it is left out of the serialized form.
        out.defaultWriteObject();
    }

    /**
     * defaultReadObject and create a logger call.
     * 
     * @param in input stream
     * @throws IOException exception
     * @throws ClassNotFoundException exception
     */
    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Must run first so the serialized fields are restored before anything else touches the
        // object.
        in.defaultReadObject();
        // Field initializers do not run during deserialization, so the transient logger would be
        // null without this line.
        this.mLogger = LogFactory.getLog(this.getClass());
    }
}
