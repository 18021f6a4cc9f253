/*
 * Contract for poll back ends. It reads the totals per candidate for a poll, optionally with one
 * voter's choice. It records votes and throws DuplicateSubmissionException when the implementation
 * rejects a repeat vote.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;

import java.util.Map;

public interface PollingService
{
   public PollResults getPollResults(String pollId, String voterId);
   
   public void submitVote(String pollId, String candidateId, String voterId) throws DuplicateSubmissionException;

   public interface PollResults
   {
      public Map getPollTotals();
      
      public int getTotalVotes();
      
      public String getVoterId();
      public String getVoterCandidateId();
   }
}
