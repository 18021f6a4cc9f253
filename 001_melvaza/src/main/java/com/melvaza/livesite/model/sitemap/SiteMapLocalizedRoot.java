/*
 * Groups several SiteMapRoot entries under one tree root and keeps the master site id separately.
 * The root's id is the master site id plus "L", so "12" becomes "12L".
 */
package com.melvaza.livesite.model.sitemap;

import com.melvaza.livesite.common.util.CollectionUtils;
import com.melvaza.livesite.model.nodetree.NodeTreeRoot;

import java.util.ArrayList;
import java.util.List;

public class SiteMapLocalizedRoot extends NodeTreeRoot {

    public static final String ID_SUFFIX = "L";
    protected List<SiteMapRoot> mRoots  = new ArrayList<SiteMapRoot>();
    protected String mMasterSiteId = null;

    /**
     * Leaves the master site id null.
     */
    public SiteMapLocalizedRoot() {
        super();
    }

    public SiteMapLocalizedRoot(String mLabel, String masterId) {
        super(mLabel, null, masterId + ID_SUFFIX);
        mMasterSiteId = masterId;
    }

    public List<SiteMapRoot> getRoots() {
        return mRoots;
    }

    public void setRoots(List<SiteMapRoot> roots) {
        mRoots = roots;
    }

    /**
     * Throws IndexOutOfBoundsException for an offset outside the list.
     */
    public SiteMapRoot getRoot(int offset) {
        return mRoots.get(offset);
    }

    public void setRoot(int offset, SiteMapRoot root) {
        CollectionUtils.ensureCapacity(mRoots, offset + 1);
        mRoots.set(offset, root);
    }

    /**
     * True only with two or more roots; one root or none is not a family.
     */
    public boolean isFamily() {
        return (mRoots.size() > 1) ? true : false;
    }

    public String getMasterSiteId() {
        return mMasterSiteId;
    }
    public void setMasterSiteId(String id) {
        mMasterSiteId = id;
    }

}
