package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.TaskContext;
import com.melvaza.livesite.workflow.web.task.AbstractAjaxWebTask;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Contains optimost util methods methods for some shared functionality.
 */
public class BaseOptimostWebTask
   extends AbstractAjaxWebTask
{
   /** The Variable name that should be used for saving the list of experiments. */
   private static final String EXPERIMENTS_WORKFLOW_VAR = "optimost.experiments";
   /** Separator used in the optimost workflow variables. */
   public static final String OPTIMOST_WORKFLOW_VAR_SEP = "|";
   /** The Javascript workflow variable. */
   private static final String JS_WORKFLOW_VAR = "optimost.javascript";
   /** Optimost Error Element. */
   protected static final String ERROR_ELEMENT = "Error";
   /** Optimost Success Element. */
   protected static final String SUCCESS_ELEMENT = "Success";

   /**
    * Retrieve the experiments associated with this task context.
    * @param context task context
    * @param busnOptimost optimost business delegate
    * @param busnSite site business delegate
    * @return list of experiments
    */
   public static Collection<Experiment> getExperiments(TaskContext context, 
                                                       BusinessOptimost busnOptimost,
                                                       BusinessSite busnSite)
   throws CSException
   {
      // first check for stored list of versions in the large workflow variable
      String paths = WorkflowUtils.getLargeVariable(EXPERIMENTS_WORKFLOW_VAR, context.getTask());
      // The first call computes the vpath list and stores it in the task's large variable. Later
      // calls reuse the stored list, so pages added to the task afterwards are not included.
      Collection<String> vpaths = null;
      // Per-call cache, so each site is looked up once however many of its pages the task holds.
      HashMap<String, Site> sites = new HashMap<String, Site>();
      // The list is stored as vpaths joined by "|", for example "/a/x.page|/b/y.page". Vpaths must
      // not contain the separator, or they split apart on reading.
      if (paths == null)
      {
         // create the vpaths for the experiments
         Collection<CSFile> pages = WorkflowUtils.filterPages(WorkflowUtils.
                                                                            getTaskFileMap(context.getTask(), 
                                                                                           context.getClient())
                                                                                           .values());
         
         // create the vpaths collection
         vpaths = new ArrayList<String>(pages.size());
         Site site = null;
         for (CSFile page : pages) {
            String siteVPath = VPathHelper.getInstance().getSiteVPath(page.getVPath().toString());
            if (sites.containsKey(siteVPath)) {
               site = sites.get(siteVPath);
            } else {
               site = busnSite.getSite(siteVPath);
               sites.put(siteVPath, site);
            }
            // Only pages whose site has experiments enabled are kept.
            if (busnOptimost.isEnabled(site)) {
               vpaths.add(page.getVPath().toString());
            }
         }
         
         // save it!
         WorkflowUtils.setLargeVariable(EXPERIMENTS_WORKFLOW_VAR, 
               StringUtils.join(vpaths.toArray(), OPTIMOST_WORKFLOW_VAR_SEP), context.getTask());
      }
      else
      {
         // StringUtils.split drops empty tokens. Arrays.asList returns a fixed-size list, so
         // callers must not add to it.
         vpaths = Arrays.asList(StringUtils.split(paths, OPTIMOST_WORKFLOW_VAR_SEP));
      }
      
      // get the experiments from the service
      if (vpaths.size() > 0)
         return busnOptimost.getExperimentsByVpath(vpaths);
      else
        return new ArrayList<Experiment>();
   }
   
   /**
    * Persists the list of javascript locations
    * @param context the context
    * @param headers the head js files
    * @param footers the footer js files
    */
   protected void persistJavaScript(WebTaskContext context,
               Collection<String> headers, Collection<String> footers)
   throws CSException
   {
      // persist the js locations
      Collection<String> js = new ArrayList<String>();
      // Headers are stored before footers in one "|"-joined ordinary workflow variable. Reading it
      // back returns a single list and does not keep the two groups apart.
      js.addAll(headers);
      js.addAll(footers);
      context.getTask().getWorkflow().
                  setVariable(JS_WORKFLOW_VAR, StringUtils.join(js.toArray(), OPTIMOST_WORKFLOW_VAR_SEP));      
   }
   
   /**
    * Retrieves the list of javascript files
    * @param context the context
    * @return list of js files
    */
   protected Collection<String> getJavascriptFiles(WebTaskContext context)
   throws CSException
   {
      // An unset variable gives an empty, modifiable list; a set variable gives a fixed-size list.
      String paths = (String)context.getTask().getWorkflow().
                           getVariable(BaseOptimostWebTask.JS_WORKFLOW_VAR);
      if (paths != null)
         return Arrays.asList(StringUtils.split(paths, BaseOptimostWebTask.OPTIMOST_WORKFLOW_VAR_SEP));
      else
         return new ArrayList<String>();
   }
   
   /**
    * Helper method to add a workflow error for when an exception is thrown in a task.
    * @param task the task executed
    * @param exc the exception
    */
   protected void addWorkflowError(CSTask task, Exception exc) {
      // Records the failure on the workflow. If recording fails too, that error is logged and
      // rethrown wrapped in a RuntimeException.
      try {
         CSWorkflow workflow = task.getWorkflow();
         WorkflowError we = new WorkflowError(workflow.getId(), task.getId(), 
               "Error during task execution: " + task.getName() + ", message: " + exc.getMessage(), 
               exc);
         WorkflowUtils.addError(we, workflow);
      } catch (Exception e) {
         mLogger.error("Error adding workflow error", e);
         throw new RuntimeException(e);
      }
   }
   
}
