/*
 * Hibernate-backed polling service that stores each vote as a Vote entity through a DAO from the
 * injected factory. getPollResults counts votes per candidate with a grouped criteria query and,
 * for a non-null voter, looks up that voter's candidate. submitVote first searches for a prior
 * vote by the same voter in the same poll, then either persists a new Vote or throws
 * DuplicateSubmissionException. Every DAO comes from getPollingDao, so a subclass can change which
 * DAO is used.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;
import com.melvaza.livesite.dao.DataAccessObject;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.hibernate.dao.HibernateDataAccessObject;
import com.melvaza.livesite.model.content.Vote;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class DefaultPollingService extends BasePollingService
{
   private static final Log                LOGGER      = LogFactory.getLog(DefaultPollingService.class);

   private DataAccessObjectFactory mDaoFactory;

   /**
    * Rejects a null factory at construction instead of failing on the first DAO lookup.
    */
   public DefaultPollingService(DataAccessObjectFactory daoFactory) throws NullPointerException
   {
      mDaoFactory = daoFactory;
      
      if (mDaoFactory == null)
         throw new NullPointerException("A DataAccessObjectFactory is required.");
   }

   public PollResults getPollResults(String pollId, String voterId)
   {
      // The factory must return a HibernateDataAccessObject for Vote, or this cast throws
      // ClassCastException.
      HibernateDataAccessObject dao = (HibernateDataAccessObject) getPollingDao();

      Session hibernateSession = null;
      // Records whether this method opened the session itself; only such a session is closed in
      // the finally block, and a current session is left open.
      boolean hibernateSessionOpened = false;
      try
      {
         hibernateSession = dao.getSessionFactory().getCurrentSession();
      } catch (HibernateException he)
      {
         // No current hibernate session, so open a new one
         // and make sure it is closed before we are done.
         hibernateSession = dao.getSessionFactory().openSession();
         hibernateSessionOpened = true;
      }

      try
      {
         // Counts the votes per candidate for the given poll.
         Criteria criteria = hibernateSession.createCriteria(Vote.class);
         criteria.add(Restrictions.eq("pollId", pollId));
         // Each result row is [candidateId, count of vote ids] grouped by candidate, so candidates
         // with no votes produce no row.
         criteria.setProjection(Projections.projectionList()
                                 .add(Projections.groupProperty("candidateId"))
                                 .add(Projections.count("id"))
                                 );
         
         Map voteCountsByCandidateId = new LinkedHashMap();
         for (Iterator i = criteria.list().iterator(); i.hasNext();)
         {
            Object[] dbResultRow = (Object[]) i.next();
            String candidateId = (String) dbResultRow[0];
            // The count arrives as a Number and is narrowed to int.
            int voteCount      = ((Number) dbResultRow[1]).intValue();
            
            voteCountsByCandidateId.put(candidateId, new Integer(voteCount));
         }

         String voterCandidateId = null;
         // With a null voterId the per-voter lookup is skipped and voterCandidateId stays null.
         if (voterId != null)
         {
            voterCandidateId = getVoteForVoter(pollId, voterId);
         }
         PollResults results= new PollResultsImpl(voteCountsByCandidateId, voterId, voterCandidateId);
         return results;
      } finally
      {
         if (hibernateSessionOpened)
         {
            hibernateSession.close();
         }
      }
   }

   public void submitVote(String pollId, String candidateId, String voterId) throws DuplicateSubmissionException
   {
      // A prior vote for this voter in this poll causes rejection; an existing vote is never
      // replaced.
      String priorVote = getVoteForVoter(pollId,  voterId);

      if (priorVote == null)
      {
         DataAccessObject dao = getPollingDao();

         Vote vote = new Vote();
         vote.setPollId(pollId);
         vote.setCandidateId(candidateId);
         vote.setVoterId(voterId);

         dao.makePersistent(vote);

         // Guarded so the message is only built when debug logging is enabled.
         if (LOGGER.isDebugEnabled())
         {
            LOGGER.debug("Vote recorded for poll '" + pollId + "', candidate '" + candidateId + "', by "
                    + (  (voterId != null) ? "voter '" + voterId + "'" : "an anonymous voter" )
                    + "."
            );
         }
      } else
      {
         throw new DuplicateSubmissionException();
      }
   }

   
   protected String getVoteForVoter(String pollId, String voterId)
   {
      String candidateId;
      
      DataAccessObject dao = getPollingDao();
      
      List args = new ArrayList();
      args.add(SearchArguments.eq("pollId", pollId));
      args.add(SearchArguments.eq("voterId", voterId));
      List votes = dao.findBySearchArguments(args);
      // Only the first matching vote is used; returns null when the search finds none.
      candidateId = (votes.size() > 0) ? ((Vote)votes.get(0)).getCandidateId() : null;
      
      return candidateId;
   }



   protected DataAccessObjectFactory getDaoFactory()
   {
      return mDaoFactory;
   }
   
   /**
    * Asks the factory for the DAO of the Vote entity on each call.
    */
   protected DataAccessObject getPollingDao()
   {
      return getDaoFactory().getInstance(Vote.class);
   }
}
