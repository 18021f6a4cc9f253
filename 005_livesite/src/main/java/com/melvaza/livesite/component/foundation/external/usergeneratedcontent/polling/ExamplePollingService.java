/*
 * Mock polling service that invents random results and ignores submitted votes. getPollResults
 * gives each configured candidate a random total from 0 to 100. For a non-null voter it also picks
 * a random candidate as that voter's vote. The built result is kept in instance fields and
 * returned again for 30 seconds, whatever pollId or voterId is passed.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implementation of the PollingService interface that returns mocked up values. Good for testing without
 * needing to actually store votes.
 */
public class ExamplePollingService extends BasePollingService
{
   private String[]   mCandidateIds = {"one", "two", "three", "four", "five"};
   
   private Date       mLastOriginalResponseTimestamp = new Date(); // Pretend that we just loaded the poll.
   private PollResults  mLastResponse = null;
   
   private static final long CACHE_TIME_IN_MILLIS = 30 * 1000;
   
   public ExamplePollingService()
   {
   }
   
   public ExamplePollingService(String[] candidateIds)
   {
      mCandidateIds = candidateIds;
   }
   
   public PollResults getPollResults(String pollId, String voterId)
   {
      PollResults results;

      // Rebuilds when nothing is cached yet or the last build is older than now minus 30 seconds;
      // otherwise the cached object is returned.
      if ((mLastResponse == null)
            || (mLastOriginalResponseTimestamp.before(new Date( System.currentTimeMillis() - CACHE_TIME_IN_MILLIS ))))
      {
         Map totals = new LinkedHashMap();
         int candidateCount = mCandidateIds.length;
         for (int i = 0; i < candidateCount; i++)
         {
            String candidateId = mCandidateIds[i];
            // Math.random()*100 lies in [0,100), so rounding gives 0 to 100 inclusive; for example
            // 99.7 becomes 100.
            totals.put(candidateId, new Integer(Math.round((float)(Math.random() * 100))));
         }
   
         if (voterId != null)
         {
            // The cast truncates toward zero, giving an index from 0 to candidateCount-1.
            String randomCandidate = mCandidateIds[(int) (Math.random() * candidateCount)];
            results = new PollResultsImpl(totals, voterId, randomCandidate );
         } else
         {
            results = new PollResultsImpl(totals);
         }
         
         mLastOriginalResponseTimestamp = new Date();
         mLastResponse = results;         
      } else
      {
         results = mLastResponse;
      }
      
      return results;
   }

   public void submitVote(String pollId, String candidateId, String voterId) throws DuplicateSubmissionException
   {
   }
}
