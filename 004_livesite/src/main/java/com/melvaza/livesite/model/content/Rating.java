package com.melvaza.livesite.model.content;

import com.melvaza.livesite.model.AbstractModel;

/**
 * Bean to store one rating that a user gave to a content asset
 * 
 */
public class Rating extends AbstractModel {

    private String mAssetId;

    private String mType;

    private String mUserId;

    private float mValue;

    private static final long serialVersionUID = 1L;

    /**
     * Get the id of the rated asset
     * @return asset id
     */
    public String getAssetId() {
        return mAssetId;
    }

    /**
     * Set the id of the rated asset
     * @param assetId
     */
    public void setAssetId(String assetId) {
        this.mAssetId = assetId;
    }

    /**
     * Get the rating type
     * @return rating type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the rating type
     * @param type
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Get the id of the user who rated
     * @return user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * Set the id of the user who rated
     * @param userId
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * Get the rating value
     * @return rating value
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Set the rating value
     * @param value
     */
    public void setValue(float value) {
        this.mValue = value;
    }

}
