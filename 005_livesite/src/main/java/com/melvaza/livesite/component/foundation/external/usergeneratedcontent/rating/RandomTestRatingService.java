/*
 * Makes up random rating statistics and accepts submissions without storing them, logging each
 * call to standard error. Its submitRating never throws DuplicateSubmissionException, so every
 * submission looks successful. Because nothing is kept, statistics from one call are unrelated to
 * earlier calls or submissions.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating;

public class RandomTestRatingService extends BaseRatingService
{
  public RatingService.RatingStatistics getRatingStatistics(final String targetId, final String ratingType, final String submitterId)
  {
    // The average is uniform in [1, 5), the count runs from 0 to 99, and the total is derived from
    // both so the values agree. For example, an average of 3.5 with 10 ratings gives a total of
    // 35.0.
    final double averageRating = 1 + Math.random() * 4;
    final int ratingCount = (int)(Math.random() * 100);
    final double ratingTotal = averageRating * ratingCount;
    // A user rating is produced only when a submitter is given. It is rounded to a whole number
    // from 1 to 5; without a submitter it is NaN, matching the case where no user is
    // authenticated.
    final double userRating = submitterId == null ? Double.NaN : Math.round(1 + Math.random() * 4);
    final RatingService.RatingStatistics stats = new BaseRatingService.RatingStatisticsImpl(averageRating, ratingCount, ratingTotal, userRating);
    // Non-null arguments are printed in quotes and null ones unquoted, so an empty id appears as
    // "" and a missing one as null.
    System.err.println(new StringBuffer()
      .append("DefaultRatingService.getRatingStatistics(")
      .append(targetId != null ? new StringBuffer().append("\"").append(targetId).append("\"").toString() : null)
      .append(", ")
      .append(ratingType != null ? new StringBuffer().append("\"").append(ratingType).append("\"").toString() : null)
      .append(", ")
      .append(submitterId != null ? new StringBuffer().append("\"").append(submitterId).append("\"").toString() : null)
      .append(") returning: ")
      .append(stats)
      .toString());
    return stats;
  }

  /**
   * Only logs the call; nothing is recorded, so later statistics never reflect a submission.
   */
  public void submitRating(final String targetId, final String ratingType, final String submitterId, final double rating)
  {
    System.err.println(new StringBuffer()
      .append("DefaultRatingService.submitRating(")
      .append(targetId != null ? new StringBuffer().append("\"").append(targetId).append("\"").toString() : null)
      .append(", ")
      .append(ratingType != null ? new StringBuffer().append("\"").append(ratingType).append("\"").toString() : null)
      .append(", ")
      .append(submitterId != null ? new StringBuffer().append("\"").append(submitterId).append("\"").toString() : null)
      .append(", ")
      .append(rating)
      .append(")")
      .toString()
    );
  }
}
