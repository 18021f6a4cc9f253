/*
 * Pairs a node id with a rank score that starts at 0, so nodes can be sorted by score in ascending
 * order; the id plays no part in the ordering.
 */
package com.melvaza.livesite.runtime.model.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SiteMapNodeRankingScore implements Comparable {
	
    //logger
    protected final Log mLogger = LogFactory.getLog( getClass() );

    private String mId;
    private Double mRankScore = new Double(0);
    
    public SiteMapNodeRankingScore( String id ){
    	
        mId = id;
    }
    
    /**
     * Get Id
     */
    public String getId() {
       
        return mId;
     }
	  
	/**
	 * Set Id
	 * @param id
	 */	
     public void setId(String id) {
     	mId = id;
     }	
	
    /**
     * Get RankScore
     */
    public Double getRankScore() {
       
        return mRankScore;
     }
	  
	/**
	 * Set RankScore
	 * @param rankScore
	 */	
     public void setRankScore(Double rankScore) {
     	mRankScore = rankScore;
     }
	 

	/** 
	 * Compare rank scores for sorting 
	 * 
	 */

	public int compareTo(Object obj) {
        // Unboxes both scores, so a null score throws NullPointerException, and an argument of
        // another type throws ClassCastException; equal scores give 0 whatever the ids.
        return Double.compare(mRankScore, ((SiteMapNodeRankingScore)obj).mRankScore );
	}

}
