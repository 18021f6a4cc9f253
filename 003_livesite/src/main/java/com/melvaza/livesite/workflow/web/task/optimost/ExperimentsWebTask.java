/*
 * Serves two workflow web-task requests for Optimost experiments, and each one answers with an XML
 * response document built on the base document. getExperiments checks that Optimost is enabled,
 * looks up the task's experiments, and then either sets a bypass callback or embeds the
 * experiments as JSON. registerExperiments reads experiment ids from the request, drops
 * experiments whose publish action is NO_ACTION, registers each error-free experiment once per
 * subject page, and stores the experiments on the job's workflow. In both requests any exception
 * is logged, added as a workflow error and reported as an Error element.
 */
package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class ExperimentsWebTask extends BaseOptimostWebTask {

    /**
     * Suffix passed to WorkflowUtils.getCustomCallback whenever the task is skipped, both when
     * Optimost is disabled and when there are no experiments.
     */
    private static final String BYPASS_SUFFIX = "Bypass";
    /**
     * avoid circular references in the JSON output.
     */
    public static final JsonConfig JSON_CONFIG = new JsonConfig();
    static {
        // Each denied path is a dotted property path that starts at the "experiments" key which
        // getExperiments puts into the JSON model.
        JSON_CONFIG.deny("experiments.subjects.experiment");
        JSON_CONFIG.deny("experiments.subjects.modules.subject");
        JSON_CONFIG.deny("experiments.subjects.waves.subject");
        JSON_CONFIG.deny("experiments.counters.experiments");
        JSON_CONFIG.deny("experiments.portfolio.experiments");
        JSON_CONFIG.deny("experiments.portfolio.hibernateLazyInitializer");
    }

    /**
     * The response ends in one of four ways: Disabled alone, NoExperiments plus Success, json plus
     * Success, or Error. The bypass callback is set only in the Disabled and NoExperiments cases.
     */
    public void getExperiments(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
    	MessageResourcesHelper msgs = new MessageResourcesHelper(request);
        CSTask task = context.getTask();
        Document doc = createBaseResponseDocument(context, true);
        ((AjaxWebTaskContext) context).setResponseDocument(doc);
        Element root = doc.getRootElement();
        Map<String, Object> jsonModel = new HashMap<String, Object>();

        // Relies on the base response document already having a Task child under the root. The
        // task name is written there before any branch, so every outcome carries it.
        try {
            ((Element) root.selectSingleNode("Task")).addAttribute("Name", context.getTask().getName());

            LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost bo = liveSiteContext.getBusinessOptimost();
            BusinessSite bs = liveSiteContext.getBusinessSite();
            // When Optimost is disabled, no experiments are looked up and no Success element is
            // added. The workflow moves on through the bypass callback instead.
            if(!bo.isEnabled()){
            	context.setCallback(WorkflowUtils.getCustomCallback(task, BYPASS_SUFFIX, "Optimost not enabled bypassing"));
            	root.addElement("OptiMessage").addText(msgs.getMessage("Workflow.Tasks.Optimost.Experiments.Status.Disabled"));
            	root.addElement("Disabled");  
            }else{
            Collection<Experiment> experiments = getExperiments(context, bo, bs);
            // An empty result bypasses the task just like the disabled case, but it still reports
            // Success.
            if(experiments.size() == 0){
            	context.setCallback(WorkflowUtils.getCustomCallback(task, BYPASS_SUFFIX, "No experiments for pages bypassing"));
            	root.addElement("OptiMessage").addText(msgs.getMessage("Workflow.Tasks.Optimost.Experiments.Status.Bypass"));
            	root.addElement("NoExperiments");
            }else{
            // Putting the collection under the "experiments" key is what makes the paths denied in
            // JSON_CONFIG match this model.
            jsonModel.put("experiments", experiments);
            String json = JsonUtils.toJson(jsonModel, JSON_CONFIG);
            root.addElement("json").addText(json);
            }
            root.addElement("Success");
            }
        } catch (Exception e) {
            mLogger.error("Error getting experiments:", e);
            addWorkflowError(task, e);
            root.addElement("Error");
        }
    }

    /**
     * The ids come from the repeated "id" request parameter, so for example id=7&id=9 gives the
     * list [7, 9]. Without any ids nothing is loaded or stored, and Success is still reported.
     */
    public void registerExperiments(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        CSTask task = context.getTask();
        Document doc = createBaseResponseDocument(context, true);
        ((AjaxWebTaskContext) context).setResponseDocument(doc);
        Element root = doc.getRootElement();

        try {
            // If id parameters are passed to this method, use those Optimost experiments.
            // Otherwise, do nothing.
            String[] idArray = request.getParameterValues("id");
            if (idArray != null && idArray.length > 0) {
                List<String> ids = Arrays.asList(idArray);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("registerExperiments: processing experiment ids: " + ids);
                }

                LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);
                BusinessOptimost bo = liveSiteContext.getBusinessOptimost();
                Collection<Experiment> experiments = bo.getExperiments(ids);
                // Filtering changes the fetched collection in place, so both the registration and
                // the ids stored on the job below leave out NO_ACTION experiments.
                validateAndFilterExperiments(experiments);
                registerExperiments(bo, liveSiteContext.getBusinessPage(), experiments);
                // Experiments that were skipped during registration because they had errors are
                // still in this collection, so their ids are stored on the job as well.
                WorkflowUtils.setJobExperimentIds(context.getWorkflow(), experiments);
            } else {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("registerExperiments: no experiment ids passed to method; nothing to register.");
                }
            }

            root.addElement("Success");
        } catch (Exception e) {
            mLogger.error("Error registering experiments:", e);
            addWorkflowError(task, e);
            root.addElement("Error");
        }
    }

    /**
     * Iterates over a copy so that removing items from the passed collection does not disturb the
     * loop, which means the passed collection must support remove. The only rule applied is
     * removing experiments whose publish action is NO_ACTION.
     */
    protected void validateAndFilterExperiments(Collection<Experiment> experiments) {
        List<Experiment> tmp = new ArrayList<Experiment>(experiments);
        for (Experiment e : tmp) {
            if (e.getPublishAction().equals(Experiment.PublishAction.NO_ACTION)) {
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("validateAndFilterExperiments: filtering experiment with publishAction: " +
                             Experiment.PublishAction.NO_ACTION + ", experiment: " + e);
                }
                experiments.remove(e);
            }
        }
    }

    /**
     * Any experiment that carries an error is skipped entirely. Every other experiment is
     * registered once per subject, using that subject's page each time, and each result is
     * collected. For example, one experiment with three subjects adds three entries to the
     * returned collection.
     */
    protected Collection<Experiment> registerExperiments(BusinessOptimost bo, BusinessPage bp,
                                                   Collection<Experiment> experiments)
            throws CSException {

        Collection<Experiment> exprs = new ArrayList<Experiment>(experiments.size());

        for (Experiment exp : experiments) {
            if (exp.getErrors().size() == 0) {
                for (Subject sub : exp.getSubjects()) {
                    Page p = bp.getPage(sub.getPageVpath());
                    exprs.add(bo.registerExperiment(exp, p));
                }
            }
        }

        return exprs;
    }

}
