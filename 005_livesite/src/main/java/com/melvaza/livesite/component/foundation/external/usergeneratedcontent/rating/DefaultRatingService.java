/*
 * Stores and reports ratings through the data access layer. submitRating looks up the submitter's
 * existing rating via getSubmittedRatingValue and persists a new Rating only if none is found;
 * otherwise it throws DuplicateSubmissionException. getRatingStatistics runs one Hibernate
 * aggregate query for the count, average and sum of a target's ratings of one type, then adds the
 * submitter's own rating from the same lookup. Both paths get their DAO from the factory given to
 * the constructor, keyed by the Rating class, which is resolved by name on first use and cached in
 * a static field.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.rating;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;
import com.melvaza.livesite.model.content.Rating;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DefaultRatingService extends BaseRatingService
{
  /**
   * Shared result for when the aggregate query yields no row: zero ratings and NaN for every value
   * that has no data.
   */
  private static final RatingService.RatingStatistics EMPTY_RATING_STATISTICS = new BaseRatingService.RatingStatisticsImpl(Double.NaN, 0, Double.NaN, Double.NaN);
  
  private DataAccessObjectFactory mDaoFactory;
  
  public DefaultRatingService(final DataAccessObjectFactory daoFactory) throws NullPointerException
  {
    super();
    mDaoFactory = daoFactory;
    // Rejects a null factory up front, because every DAO lookup in this class goes through it.
    if (mDaoFactory == null)
    {
      throw new NullPointerException("A DataAccessObjectFactory is required.");
    }
  }

  public RatingService.RatingStatistics getRatingStatistics(final String targetId, final String ratingType, final String submitterId)
  {
    // The cast is needed because the aggregate query requires the Hibernate session factory, which
    // only the Hibernate DAO exposes; a factory that returns another DAO type fails here with
    // ClassCastException.
    final HibernateDataAccessObject dao = (HibernateDataAccessObject)getRatingDao();
    // Use hibernate directly for the aggregate projection query.
      Session hibernateSession;
      boolean hibernateSessionOpened = false;
      
      //efficient approach: re-use session if it exists, otherwise open a new one
      try
      {
        // getCurrentSession throws HibernateException when no current session is available. In
        // that case a new session is opened and flagged, so the finally block closes only a
        // session this method opened and leaves a borrowed one alone.
        hibernateSession = dao.getSessionFactory().getCurrentSession();
      }
      catch (HibernateException he)
      {
        hibernateSession = dao.getSessionFactory().openSession();
        hibernateSessionOpened = true;
      }
      
      try
      {
        // The filter is only target and type, not the submitter, so the aggregates cover ratings
        // from all users.
        Criteria criteria = hibernateSession.createCriteria(ratingClass == null ? (ratingClass = loadClass("com.melvaza.livesite.model.content.Rating")) : ratingClass);
        criteria.add(Restrictions.eq("assetId", targetId));
        criteria.add(Restrictions.eq("type", ratingType));
        
        // The projection order fixes the row layout read below: index 0 is the count, index 1 the
        // average and index 2 the sum.
        final ProjectionList columns = Projections.projectionList();
        columns.add(Projections.count("id"));
        columns.add(Projections.avg("value"));
        columns.add(Projections.sum("value"));
        criteria.setProjection(columns);
        final Object[] dbResultRow = (Object[])criteria.uniqueResult();
        final RatingService.RatingStatistics result;
        if (dbResultRow != null)
        {
          // With no matching ratings, SQL returns 0 for the count and null for the average and
          // sum, so they map to NaN. For example, a target with no ratings gives count 0, average
          // NaN and total NaN.
          final int ratingCount = ((Number)dbResultRow[0]).intValue();
          final double averageRating = dbResultRow[1] != null ? ((Number)dbResultRow[1]).doubleValue() : Double.NaN;
          final double totalRating = dbResultRow[2] != null ? ((Number)dbResultRow[2]).doubleValue() : Double.NaN;
          // Runs a second query through the DAO for this submitter's own rating; a null result,
          // meaning nothing has been submitted, becomes NaN.
          final Float userRatingObject = getSubmittedRatingValue(targetId, ratingType, submitterId);
          final double userRating = userRatingObject != null ? userRatingObject.doubleValue() : Double.NaN;

          result = new RatingStatisticsImpl(averageRating, ratingCount, totalRating, userRating);
        }
        else
        {
          result = EMPTY_RATING_STATISTICS;
        }
        System.err.println(new StringBuffer()
          .append("DefaultRatingService.getRatingStatistics(")
          .append(targetId)
          .append(", ")
          .append(ratingType)
          .append(", ")
          .append(submitterId)
          .append(") returning ")
          .append(result)
          .toString()
        );
        // The result is fully built before the finally block closes any session this method
        // opened.
        return result;
      }
      finally
      {
        if (hibernateSessionOpened)
        {
          hibernateSession.close();
        }
      }
  }

  public void submitRating(final String targetId, final String ratingType, final String submitterId, final double ratingValue) throws DuplicateSubmissionException
  {
    // A null lookup means this submitter has no rating of this type for this target yet. Any
    // stored value, even 0, counts as a duplicate.
    if (getSubmittedRatingValue(targetId, ratingType, submitterId) == null)
    {
      System.err.println(new StringBuffer()
        .append("DefaultRatingService.submitRating(")
        .append(targetId)
        .append(", ")
        .append(ratingType)
        .append(", ")
        .append(submitterId)
        .append(", ")
        .append(ratingValue)
        .append(") executing.")
        .toString()
      );
      final DataAccessObject dao = getRatingDao();
      final Rating rating = new Rating();
      rating.setAssetId(targetId);
      rating.setType(ratingType);
      rating.setUserId(submitterId);
      // The value is narrowed to float for storage, so digits beyond float precision are lost;
      // getSubmittedRatingValue later returns it as a Float.
      rating.setValue((float)ratingValue);
      dao.makePersistent(rating);
    }
    else
    {
      throw new DuplicateSubmissionException();
    }
  }
  
  protected Float getSubmittedRatingValue(final String targetId, final String ratingType, final String submitterId)
  {
    Float result;
    final DataAccessObject dao = getRatingDao();
    final List args = new ArrayList();
    args.add(SearchArguments.eq("assetId",targetId));
    args.add(SearchArguments.eq("type",ratingType));
    args.add(SearchArguments.eq("userId",submitterId));
    // Matches on target, type and user together; if several rows match, only the first one
    // returned is used.
    final List ratings = dao.findBySearchArguments(args);
    if (ratings.size() > 0)
    {
      // If any existing rating has been submitted, return the first result.
      final Rating rating = (Rating)ratings.get(0);
      result = new Float(rating.getValue());
    }
    else
    {
      // No existing rating found.
      result = null;
    }
    return result;
  }
  

  protected DataAccessObjectFactory getDaoFactory() 
  { 
    return mDaoFactory;
  }
  
  protected DataAccessObject getRatingDao()
  {
    // Resolves the Rating class by name only while the static field is still null, then reuses the
    // cached Class on later calls.
    return getDaoFactory().getInstance(
        ratingClass == null ? (ratingClass = loadClass("com.melvaza.livesite.model.content.Rating")) : ratingClass
    );
  }
  // Rating class, resolved by name on first use.
  static Class ratingClass;
  /**
   * Wraps the checked ClassNotFoundException in a NoClassDefFoundError with it as the cause, so
   * callers such as getRatingDao need no throws clause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
}
