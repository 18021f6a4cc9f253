/*
 * Request handler that builds a dom4j document under a Data root, either showing poll results or
 * recording a submitted vote first. handleRequest picks the submission path when
 * submittedCandidateId is non-empty. Both paths create the PollingService class named by the
 * PollingService parameter, fetch results and add Candidates, Vote and Poll elements. A cookie
 * named poll_<pollId>_vote remembers the chosen candidate, so later renders can show it without a
 * per-voter lookup. The poll's closing time is the PollsOpenThrough parameter in epoch
 * milliseconds.
 */
package com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling;

import com.melvaza.livesite.component.foundation.external.controller.BaseController;
import com.melvaza.livesite.component.foundation.external.controller.ComponentConfigurationException;
import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.DuplicateSubmissionException;
import com.melvaza.livesite.component.foundation.external.usergeneratedcontent.polling.PollingService.PollResults;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.runtime.RequestContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class PollingController extends BaseController
{
   private static final long serialVersionUID = 1L;

   private static final String VOTE_COOKIE_PREFIX = "poll_";
   private static final String VOTE_COOKIE_SUFFIX = "_vote";
   /**
    * Half of 30 days in seconds: 1 296 000, which is 15 days.
    */
   private static final int    DEFAULT_GRACE_PERIOD_IN_SECONDS = 60 * 60 * 24 * 30 / 2;
   
   
   private static final Log LOGGER        = LogFactory.getLog(PollingController.class);

   /**
    * Keys of parameters holding parallel lists of candidate ids and labels.
    */
   private static final Object PARAMETER_CANDIDATE_ID;
   private static final Object PARAMETER_CANDIDATE_LABEL;

   static
   {
      PARAMETER_CANDIDATE_ID = "Candidate ID"; //$NON-NLS-1$
      PARAMETER_CANDIDATE_LABEL = "Candidate Label"; //$NON-NLS-1$
   }
   

   public Document handleRequest(RequestContext context)
   {
      Document result; 
      if (StringUtils.isNotEmpty(context.getParameterString("submittedCandidateId")))
      {
         // There is data for a new vote to be submitted.
         result = handleSubmission(context);
      } else
      {
         // No new input so show prior results.
         result = handleInitialRendering(context);
      }
      
      return result;
   }


   private Document handleInitialRendering(RequestContext context)
   {
      Document doc = Dom4jUtils.newDocument();
      
      Element root = doc.addElement("Data");
      
      String voterId = getUserId(context);
      
      String pollId = context.getParameterString("PollId");

      String candidateIdVotedFor = getBrowserSavedCandidateVote(context, pollId);

      try
      {
         PollingService pollingService = getPollingService(context);
         // When the cookie already records a vote, the voter id is withheld so the service skips
         // its per-voter lookup, and the cookie's candidate is shown instead.
         PollResults results = pollingService.getPollResults(pollId, (candidateIdVotedFor == null) ? voterId : null );
         addResultElements(root, pollId, results, voterId, candidateIdVotedFor, (List) context.getParameters().get(PARAMETER_CANDIDATE_ID), (List) context.getParameters().get(PARAMETER_CANDIDATE_LABEL));
         
         // A missing or non-numeric PollsOpenThrough throws NumberFormatException, which this
         // catch block does not handle.
         addPollElement(root, pollId, getExpirationDate(context));
         addUserElement(root, context, context.getParameterString("LoginUrl"));
         addEnvironmentElement(root, context);
      } catch (ComponentConfigurationException cce)
      {
         cce.printStackTrace();
         addErrorElement(root, cce);
      }
      
      return doc;
   }

   
   private String getBrowserSavedCandidateVote(RequestContext context, String pollId)
   {
      String cookieName = VOTE_COOKIE_PREFIX + pollId + VOTE_COOKIE_SUFFIX;
      CookieHash cookies = context.getCookies();


      if (cookies.getCookie(cookieName) != null)
      {
         return context.getCookies().getValue(cookieName);
      }
      return null;
   }



   protected Document handleSubmission(RequestContext context)
   {
      Document doc = Dom4jUtils.newDocument();
      
      Element root = doc.addElement("Data");

      String voterId = getUserId(context);
      // Boolean.valueOf is true only for "true" in any case; a missing RequireLogin therefore
      // allows anonymous votes.
      boolean anonymousVotingAllowed = (!Boolean.valueOf(context.getParameterString("RequireLogin")).booleanValue());

      if ((voterId == null) && !anonymousVotingAllowed)
      {
         addErrorElement(root, new RuntimeException("Login Required."));
      } else
      {
         String pollId      = context.getParameterString("PollId");
         String candidateId = context.getParameterString("submittedCandidateId");
         Date expirationDate = getExpirationDate(context);

         // Votes are accepted only strictly before the closing instant.
         if (new Date().before(expirationDate))
         {
            try
            {
               PollingService pollingService = getPollingService(context);
               // A rejected duplicate skips the Success element, the cookie and the results; only
               // an error element is added.
               pollingService.submitVote(pollId, candidateId, voterId);
               root.addElement("Success");
   
               // Set only after the service accepted the vote.
               setBrowserSavedCandidateVote(context, pollId, candidateId);
               PollResults results = pollingService.getPollResults(pollId, voterId);
               // These literal keys equal the values of PARAMETER_CANDIDATE_ID and
               // PARAMETER_CANDIDATE_LABEL.
               addResultElements(root, pollId, results, voterId, candidateId, (List) context.getParameters().get("Candidate ID"), (List) context.getParameters().get("Candidate Label"));
               addPollElement(root, pollId, expirationDate);
            } catch (ComponentConfigurationException cce)
            {
               addErrorElement(root, cce);               
            } catch (DuplicateSubmissionException dse)
            {
               addErrorElement(root, dse);
            } catch (RuntimeException re)
            {
               // Other runtime failures are logged with their poll, candidate and voter, then
               // reported as an error element instead of propagating.
               if (LOGGER.isErrorEnabled())
               {
                  LOGGER.error("Error submitting vote for candidate '" + candidateId + "' in poll '" + pollId + "' by "
                        + (  (voterId != null) ? "user '" + voterId + "'" : "anonymous user" )
                        + "."
                        , re
                  );
               }
               addErrorElement(root, re);
            }
         } else
         {
            addErrorElement(root, new RuntimeException("Polling is no longer open."));
         }
      }
      
      return doc;
   }


   protected void addPollElement(Element root, String pollId, Date expirationDate)
   {
      Element pollElement = root.addElement("Poll");
      pollElement.addAttribute("pollId", pollId);
      pollElement.addAttribute("expired", String.valueOf(new Date().after(expirationDate)));
      // Formatted in the server's default time zone, with no offset in the text.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      pollElement.addAttribute("expires", format.format(expirationDate));
   }


   protected Date getExpirationDate(RequestContext context)
   {
      return new Date(Long.parseLong(context.getParameterString("PollsOpenThrough")));
   }
   
   
   protected void addResultElements(Element root, String pollId, PollResults results, String voterId, String candidateIdVotedFor, List allCandidateIds, List allCandidateLabels)
   {
      Element candidatesElement = root.addElement("Candidates");
      candidatesElement.addAttribute("totalVoteCount", String.valueOf(results.getTotalVotes()));

      // The ids list must be present, and the labels list must be at least as long, or the loop
      // throws.
      int size = allCandidateIds.size();
      Map pollTotals = results.getPollTotals();
      
      for (int i = 0; i < size; i++)
      {
         String candidateId    = (String) allCandidateIds.get(i);
         String candidateLabel = (String) allCandidateLabels.get(i);
         // Configured candidates missing from the totals show 0 votes.
         int votes = (pollTotals.containsKey(candidateId)) ?  ((Integer)pollTotals.get(candidateId)).intValue() : 0;
         // Gives a percentage to one decimal place: 1 vote of 3 gives round(333.33)=333, then
         // 33.3. With 0 total votes this is 0f/0f = NaN, Math.round(NaN) is 0, so every candidate
         // shows 0.0.
         float votePercentage = Math.round(((float) 1000) * votes / results.getTotalVotes()) / ((float) 10);
         
         Element candidateElement = candidatesElement.addElement("Candidate");
         candidateElement.addAttribute("id", candidateId);
         candidateElement.addAttribute("voteCount", String.valueOf(votes));
         candidateElement.addAttribute("votePercentage", String.valueOf(votePercentage));
         candidateElement.addAttribute("label", candidateLabel);
      }      
      
      if (LOGGER.isWarnEnabled())
      {
         // Totals for candidates outside the configured list are left out of the output and only
         // reported here.
         Collection missingCandidates = CollectionUtils.subtract(pollTotals.keySet(), allCandidateIds);
         if (missingCandidates.size() > 0)
         {
            LOGGER.warn("Results stored for poll '" + pollId + "' are not being displayed for the following candidate(s) (this could mean corrupt polling results): " + missingCandidates);
         }
      }

      // A candidate passed in from the cookie or the submission wins over the service's lookup; it
      // is paired with the request's voterId, which may be null.
      if ((results.getVoterId() != null) || (candidateIdVotedFor != null))
      {
         String v= (candidateIdVotedFor != null) ? voterId : results.getVoterId();
         String c= (candidateIdVotedFor != null) ? candidateIdVotedFor : results.getVoterCandidateId();
         Element voteElement = root.addElement("Vote");

         voteElement.addAttribute("voterId", v);
         voteElement.addAttribute("candidateId", c);
      }

   }
   
   protected PollingService getPollingService(RequestContext context) throws ComponentConfigurationException
   {
      String className = context.getParameterString("PollingService");
      return (PollingService) createServiceInstance(context, className);
   }
   
   
   private void setBrowserSavedCandidateVote(RequestContext context, String pollId, String votedForCandidateId)
   {
      int maxAgeInSeconds;
      
      // In runtime mode the cookie's age is set from the poll's closing time.
      if (context.isRuntime())
      {
         long millis = Long.parseLong(context.getParameterString("PollsOpenThrough"));

         long maxAgeInMillis = millis - System.currentTimeMillis();
         // Closing 2 hours from now gives 7200 s. After closing the value is negative, which makes
         // the cookie last only for the browser session; more than 15 days past closing it becomes
         // 0.
         maxAgeInSeconds = (int)(maxAgeInMillis / 1000);
         if (maxAgeInSeconds < -DEFAULT_GRACE_PERIOD_IN_SECONDS)
         {
            maxAgeInSeconds = 0;
         }
      } else
      {
         // Not at runtime, so the cookie lasts for the rest of the browser session.
         maxAgeInSeconds = -1;
      }
      
      String cookieName = VOTE_COOKIE_PREFIX + pollId + VOTE_COOKIE_SUFFIX;
      Cookie cookie = context.getCookies().getCookie(cookieName);
      // The Cookie object from the request is changed in place here; addCookie is called only for
      // a newly built cookie.
      if (cookie != null)
      {
         cookie.setValue(votedForCandidateId);
         cookie.setMaxAge(maxAgeInSeconds);
      } else
      {
         // A zero max age would delete the cookie at once, so no new cookie is created in that
         // case.
         if (maxAgeInSeconds != 0)
         {
            cookie = new Cookie(cookieName, votedForCandidateId);
            cookie.setPath("/");
            cookie.setMaxAge(maxAgeInSeconds);
            context.getResponse().addCookie(cookie);
         }
      }
   }
   
}
