package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;

public interface RatingService
{
  /**
   * Returns rating statistics for the current state of the specified asset.
   * @param targetId identifier of the asset being rated.
   * @param ratingType the type of rating that is being provided.
   * @param submitterId identifier of the user to whom the rating statistics will be reported.
   * @return rating statistics for the current state of the specified asset.
   */
  public RatingStatistics getRatingStatistics(String targetId, String ratingType, String submitterId);
  
  /**
   * Submits a rating for the specified asset.
   * @param targetId identifier of the asset to receive the specified rating.
   * @param ratingType the type of rating that is being submitted.
   * @param submitterId identifier of user submitting the rating.
   * @param rating rating to submit for the specified target.
   * @throws DuplicateSubmissionException thrown if this user has already submitted a rating of the specified type for this target.
   */
  public void submitRating(String targetId, String ratingType, String submitterId, double rating) throws DuplicateSubmissionException;
  
  /**
   * Statistics reporting the current "state" of a particular asset (i.e. average rating, number of ratings).
   * @see RatingService
   */
  public static interface RatingStatistics
  {
    /**
     * Returns the average rating for this target
     * @return the average rating for this target
     */
    public double getAverageRating();
    
    /**
     * Returns the count of submitted ratings for this target.
     * @return the count of submitted ratings for this target.
     */
    public int getRatingCount();
    
    /**
     * Returns the total of all submitted ratings for this target.
     * @return the total of all submitted ratings for this target.
     */
    public double getRatingTotal();
    
    /**
     * Returns the value of the current user's rating for this target.  If no user is authenticated,
     * or if the current user has not submitted a rating for this target, returns Double.NaN
     * (Double.isNaN(double) or Not-a-Number will return true).
     * @return the value of the current user's rating for this target, or Double.NaN if no user 
     * is authenticated or the current authenticated user has not submitted a rating for this target.
     */
    public double getUserRating();
  }  
}
