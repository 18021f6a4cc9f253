/*
 * Abstract base for polling services that supplies PollResultsImpl. PollResultsImpl is a read-only
 * snapshot of vote counts per candidate, plus the asking voter's chosen candidate. Its total is
 * summed once, on first request, and then cached.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BasePollingService implements PollingService
{
   public static class PollResultsImpl implements PollResults
   {
      private Map    mPollTotals;
      /**
       * A value of -1 marks the total as not yet computed; getTotalVotes fills it in on first
       * call.
       */
      private int    mTotalVotes = -1;
      private String mVoterId;
      private String mVoterCandidateId;

      public PollResultsImpl(Map pollTotals)
      {
         this(pollTotals, null, null);
      }

      public PollResultsImpl(Map pollTotals, String voterId, String voterCandidateId)
      {
         // The map is copied into a LinkedHashMap, keeping the caller's key order, so later
         // changes to the caller's map don't show through; it is then wrapped read-only.
         mPollTotals = Collections.unmodifiableMap(new LinkedHashMap(pollTotals));
         mVoterId = voterId;
         mVoterCandidateId = voterCandidateId;
      }

      public Map getPollTotals()
      {
         return mPollTotals;
      }

      public int getTotalVotes()
      {
         if (mTotalVotes < 0)
         {
            mTotalVotes = computeTotal();
         }
         return mTotalVotes;
      }

      private int computeTotal()
      {
         int total = 0;
         for (Iterator i = getPollTotals().values().iterator(); i.hasNext();)
         {
            // Values must be Integer or this throws ClassCastException; for example {a=3, b=4}
            // sums to 7.
            Integer value= (Integer) i.next();
            total += value.intValue();
         }
         return total;
      }

      public String getVoterCandidateId()
      {
         return mVoterCandidateId;
      }

      public String getVoterId()
      {
         return mVoterId;
      }
      
   }
}
