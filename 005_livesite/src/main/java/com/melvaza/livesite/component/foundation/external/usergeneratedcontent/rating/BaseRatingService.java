/*
 * Provides rating services with one shared holder for rating statistics, so a subclass only
 * computes four values and passes them to the constructor. The class implements no RatingService
 * methods itself; concrete subclasses supply retrieval and submission. The holder's fields are set
 * only in its constructor and are only read afterwards.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating;

public abstract class BaseRatingService implements RatingService
{
  protected static class RatingStatisticsImpl implements RatingStatistics
  {
    private double mAverageRating;
    private int mRatingCount;
    private double mRatingTotal;
    private double mUserRating;
    
    /**
     * Stores the values as given, with no checks; callers pass Double.NaN for an average, total or
     * user rating that has no data.
     */
    public RatingStatisticsImpl(double averageRating, int ratingCount, double ratingTotal, double userRating)
    {
      super();
      mAverageRating = averageRating;
      mRatingCount = ratingCount;
      mRatingTotal = ratingTotal;
      mUserRating = userRating;
    }
    
    public double getAverageRating()
    {
      return mAverageRating;
    }

    public int getRatingCount()
    {
      return mRatingCount;
    }

    public double getRatingTotal()
    {
      return mRatingTotal;
    }

    public double getUserRating()
    {
      return mUserRating;
    }
    
    /**
     * Builds the one-line form used in the services' stderr logging, e.g.
     * RatingStatisticsImpl{averageRating=NaN,ratingCount=0,ratingTotal=NaN,userRating=NaN} for
     * empty statistics.
     */
    public String toString()
    {
      return new StringBuffer()
        .append("RatingStatisticsImpl{averageRating=")
        .append(getAverageRating())
        .append(",ratingCount=")
        .append(getRatingCount())
        .append(",ratingTotal=")
        .append(getRatingTotal())
        .append(",userRating=")
        .append(getUserRating())
        .append("}")
        .toString();
    }
  }  
}
