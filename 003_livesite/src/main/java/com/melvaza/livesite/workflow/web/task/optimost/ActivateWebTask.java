/*
 * Runs as a workflow external task that activates and updates the experiments of the current job
 * when the optimization feature is enabled. handleExecution opens sessions for the injected
 * session factories and loads the experiments whose ids the workflow job holds. It activates those
 * that start or restart a wave, stamps wave dates and rewrites publish actions, then saves each
 * changed experiment. It ends by setting a success or failure callback, and it always cleans up
 * the sessions in finally.
 */
package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.optimost.OptimostService;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.AbstractUrlExternalTask;
import com.melvaza.livesite.workflow.task.TaskContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ActivateWebTask extends AbstractUrlExternalTask
{
   /**
    * Raw list of session factories that handleExecution passes to OpenSessionsInViewHelper. It
    * must be set through setSessionFactories before the task runs.
    */
   private List mSessionFactories;
   
   
   /**
    * Returns the session factories
    * 
    * @return the session factories
    */
   public List getSessionFactories()
   {
      return mSessionFactories;
   }

   /**
    * Sets the session factories
    * 
    * @param sessionFactories the session factories
    */
   public void setSessionFactories(List sessionFactories)
   {
      mSessionFactories = sessionFactories;
   }

   
   @Override
   protected void handleExecution(TaskContext context) throws CSException
   {
      OpenSessionsInViewHelper helper = new OpenSessionsInViewHelper();
      try
      {
         // Sessions are set up before any business call, so the experiment loads and saves below
         // run inside one shared session.
         helper.setSingleSession(true);
         helper.setSessionFactories(getSessionFactories());
         helper.setupSessionFactories();
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("handleExecution: session factory setup complete.");
         }
         
         // get experiments
         LiveSiteContext lsc = LiveSiteContext.getInstance(context.getClient());
         BusinessOptimost bo = lsc.getBusinessOptimost();
         // When the feature is disabled, no experiment is read or changed, yet the task still
         // reports success.
         if (bo.isEnabled())
         {
            Collection<String> experimentIds = WorkflowUtils.getJobExperimentIds(context.getWorkflow());
            Collection<Experiment> experiments = bo.getExperiments(experimentIds);
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("handleExecution: activating " + experiments.size() + " experiments.");
            }            
            // START_NEW_WAVE and RESTART_CURRENT_WAVE are activated and then updated, and
            // STOP_EXPERIMENT is only updated. Any other action is ignored.
            if (experiments.size() > 0) {
               // starting collects the experiments to activate, and updatePublishAction collects
               // every experiment to modify and save. Example: the actions START_NEW_WAVE,
               // STOP_EXPERIMENT and NO_ACTION give starting a size of 1 and updatePublishAction a
               // size of 2.
               Collection<Experiment> updatePublishAction = new ArrayList<Experiment>();
               Collection<Experiment> starting = new ArrayList<Experiment>();
               for (Experiment e : experiments) {                  
                  // A null publish action throws here, and the catch below turns that into a
                  // failure callback.
                  if (e.getPublishAction().equals(Experiment.PublishAction.START_NEW_WAVE)) {
                     starting.add(e);
                     updatePublishAction.add(e);
                  } else if (e.getPublishAction().equals(Experiment.PublishAction.RESTART_CURRENT_WAVE)) {
                     starting.add(e);
                     updatePublishAction.add(e);
                  } else if (e.getPublishAction().equals(Experiment.PublishAction.STOP_EXPERIMENT)) {
                     updatePublishAction.add(e);
                  }
               }
               
               // activate experiments
               bo.activateExperiments(starting);
               if (mLogger.isDebugEnabled()) {
                  mLogger.debug("handleExecution: successfully activated " + starting.size() +" experiments: " + starting);
               }
               
               // update publish action, statuses
               Date now = Calendar.getInstance().getTime();
               // One timestamp, taken once before the loop, is shared by every wave touched in
               // this pass, so all of this run's activation and deactivation dates are equal.
               for (Experiment e : updatePublishAction) {
                  if (e.getPublishAction().equals(Experiment.PublishAction.STOP_EXPERIMENT)) {
                     // A stopped experiment goes back to NO_ACTION, and the active wave of each
                     // segment of each subject is closed with the shared timestamp.
                     e.setPublishAction(Experiment.PublishAction.NO_ACTION);
                     for (Subject subject : e.getSubjects()) {
                        for (Segment seg : subject.getSegments()) {
                           Wave active = subject.getActiveWave(seg.getRuleSegmentId());
                           active.setDeactivationDate(now);
                        }
                     }
                  } else if (e.getPublishAction().equals(Experiment.PublishAction.START_NEW_WAVE)) {
                     for (Subject subject : e.getSubjects()) {
                        for (Segment seg : subject.getSegments()) {
                           Wave active = subject.getActiveWave(seg.getRuleSegmentId());
                           // Only the activation date of each active wave is set here. The publish
                           // action stays START_NEW_WAVE.
                           active.setActivationDate(now);
                        }
                     }
                  } else if (e.getPublishAction().equals(Experiment.PublishAction.RESTART_CURRENT_WAVE)) {
                     // A restarted wave gets no date change here. Its action is rewritten to
                     // START_NEW_WAVE before saving.
                     e.setPublishAction(Experiment.PublishAction.START_NEW_WAVE);
                  }
               }
               
               // save to data dictionary
               OptimostService optimostService = (OptimostService)ApplicationContextUtils.
                                                                     getBean("optimost.OptimostService");
               // Each changed experiment is saved one at a time through the service bean, which is
               // looked up by name. The returned experiment is only logged.
               for (Experiment e : updatePublishAction) {
                  Experiment exp = optimostService.saveExperiment(e);
                  if (mLogger.isDebugEnabled()) {
                     mLogger.debug("handleExecution: updated experiment in data dictionary: " + exp);
                  }
               }
            }
            
            if (mLogger.isDebugEnabled()) {
               mLogger.debug("handleExecution: activation successful.");
            }
         }
         // Reached on both the enabled and the disabled path.
         context.setCallback(WorkflowUtils.getSuccessCallback(context.getTask(), null));
      } catch (Exception e) {
         // Any exception above, whether from loading, activation or saving, is logged and reported
         // through the failure callback instead of being thrown, so handleExecution returns
         // normally.
         context.setCallback(WorkflowUtils.getFailureCallback(context.getTask(), null, null));
         mLogger.error("Error activating experiment", e);
      } finally {
         // Runs after both success and failure, so the sessions opened by setupSessionFactories
         // are released on every path.
         helper.cleanupSessionFactories();
         if (mLogger.isDebugEnabled()) {
            mLogger.debug("handleExecution: cleaned up session factories.");
         }
      }
      
   }
}
