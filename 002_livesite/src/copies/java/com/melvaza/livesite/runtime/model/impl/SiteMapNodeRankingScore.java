/*
 * Pairs a node id with a Double rank score that starts at 0. The natural order is by score only,
 * lowest first, so sorting a list of these ranks the nodes by score.
 */
package com.melvaza.livesite.runtime.model.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteMapNodeRankingScore implements Comparable {
    protected final Log   mLogger = LogFactory.getLog(getClass());
    private String        mId;
    private Double        mRankScore = new Double(0);

    public SiteMapNodeRankingScore(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    public Double getRankScore() {
        return mRankScore;
    }
    public void setRankScore(Double rankScore) {
        mRankScore = rankScore;
    }
    
    @Override
    public int compareTo(Object obj) {
        // The id plays no part, so equal scores compare as 0. Double.compare puts NaN above all
        // other values and -0.0 below 0.0.
        return Double.compare(mRankScore, ((SiteMapNodeRankingScore)obj).mRankScore);
    }
}
