/*
 * Records one tree node as string ids: its own id, its parent's id and its children's ids.
 * addChild appends in call order and keeps duplicates. getChildren returns the list itself, not a
 * copy.
 */
package com.melvaza.livesite.runtime.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteMapNodeTreeCache {
    protected final Log   mLogger = LogFactory.getLog(getClass());
    private String        mParentId;
    private List          mChildren = new ArrayList();
    private String        mId;
    
    public List getChildren() {
        return mChildren;
    }
    public void addChild(String nodeId) {
        mChildren.add(nodeId);
    }
    public String getParentId() {
        return mParentId;
    }
    public void setParentId(String parentId) {
        mParentId = parentId;
    }
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    
}
