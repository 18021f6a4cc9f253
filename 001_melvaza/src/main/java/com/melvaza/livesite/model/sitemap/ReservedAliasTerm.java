package com.melvaza.livesite.model.sitemap;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An alias that is already taken: the alias text, the name of what holds it, the kind of
 * holder (e.g. "segment" for a site map node, "siteName" for a site directory) and, for a site
 * map node, the node id.
 */
public class ReservedAliasTerm {
    protected String mAlias;
    protected String mName;
    protected String mType;
    protected String mNodeId;

    public ReservedAliasTerm(String alias, String name, String type) {
        this(alias, name, type, null);
    }

    public ReservedAliasTerm(String alias, String name, String type, String nodeId) {
        mAlias = alias;
        mName = name;
        mType = type;
        mNodeId = nodeId;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getNodeId() {
        return mNodeId;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("alias", mAlias).append("name", mName).append("type", mType)
                .append("nodeId", mNodeId).toString();
    }
}
