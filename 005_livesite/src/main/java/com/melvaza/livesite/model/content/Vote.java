package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.AbstractModel;

/**
 * Bean to store candidate from the poll result
 * 
 */
public class Vote extends AbstractModel {
    
    /**
     * Ids are stored exactly as given. The setters do no checking, so null or empty values pass
     * through unchanged.
     */
    private String mPollId;
    
    private String mVoterId;
    
    private String mCandidateId;

    /**
     * A fixed value keeps the serialized form stable when the class is recompiled, if the class is
     * serializable through its parent.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Get the poll-id
     * @return poll id
     */
    public String getPollId() {
        return mPollId;
    }

    /**
     * Set the poll id
     * @param pollId
     */
    public void setPollId(String pollId) {
        this.mPollId = pollId;
    }

    /**
     * Get the voter id
     * @return voter id
     */
    public String getVoterId() {
        return mVoterId;
    }

    /**
     * Set the voter id
     * @param voterId
     */
    public void setVoterId(String voterId) {
        this.mVoterId = voterId;
    }

    /**
     * Get the candidate id
     * @return ID of the candidate selected
     */
    public String getCandidateId() {
        return mCandidateId;
    }

    /**
     * Set the candidate id
     * @param candidateId
     */
    public void setCandidateId(String candidateId) {
        this.mCandidateId = candidateId;
    }

}
