/*
 * Builds and attaches the Optimost JavaScript files for the experiments whose ids are stored on
 * the job's workflow. For experiments starting or restarting a wave, header and footer scripts are
 * generated and persisted. For stopping experiments, their scripts are deleted. In both cases the
 * file paths returned by BusinessOptimost are attached to the current task, and experiments with
 * any other publish action are left out. Failures are logged, added as a workflow error and
 * reported as an Error element.
 */
package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class JavaScriptWebTask extends BaseOptimostWebTask {

    public void generateJavaScript(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        CSTask task = context.getTask();
        Document doc = createBaseResponseDocument(context, true);
        ((AjaxWebTaskContext) context).setResponseDocument(doc);
        Element root = doc.getRootElement();

        try {
            LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost bo = liveSiteContext.getBusinessOptimost();

            Collection<String> experimentIds = WorkflowUtils.getJobExperimentIds(context.getWorkflow());
            Collection<Experiment> experiments = bo.getExperiments(experimentIds);
            // With no job experiments, no JavaScript is generated or deleted and no files are
            // attached, but Success is still reported.
            if (experiments.size() > 0) {
                Collection<Experiment> running = new ArrayList<Experiment>();
                Collection<Experiment> stopping = new ArrayList<Experiment>();
                // Each experiment goes into at most one list; for example, an experiment with
                // NO_ACTION matches neither branch and is ignored.
                for (Experiment e : experiments) {
                    if (e.getPublishAction().equals(Experiment.PublishAction.START_NEW_WAVE)
                            || e.getPublishAction().equals(Experiment.PublishAction.RESTART_CURRENT_WAVE)) {
                        running.add(e);
                    } else if (e.getPublishAction().equals(Experiment.PublishAction.STOP_EXPERIMENT)) {
                        stopping.add(e);
                    }
                }

                Collection<String> headers = bo.generateHeaderJavaScript(running);
                Collection<String> footers = bo.generateFooterJavaScript(running);

                // The generated scripts are persisted before their paths are attached to the task.
                persistJavaScript(context, headers, footers);
                attachFiles(context, headers, footers);

                // The headers and footers variables are reused to hold the paths returned by the
                // delete calls, and those paths are attached to the task as well.
                headers = bo.deleteHeaderJavaScript(stopping);
                footers = bo.deleteFooterJavaScript(stopping);

                attachFiles(context, headers, footers);
            }

            root.addElement("Success");
        } catch (Exception e) {
            mLogger.error("Error generating JavaScript:", e);
            addWorkflowError(task, e);
            root.addElement("Error");
        }
    }

    /**
     * Converts each vpath string to an area-relative path, headers first and then footers. For
     * example, two headers and one footer put the headers at indices 0 and 1 and the footer at
     * index 2. If both collections are empty, a zero-length array is still passed to the task.
     */
    protected void attachFiles(WebTaskContext context, Collection<String> headers, Collection<String> footers)
            throws CSException {
        CSAreaRelativePath[] arp = new CSAreaRelativePath[headers.size() + footers.size()];

        int cnt = 0;
        for (String p : headers) {
            CSVPath vp = new CSVPath(p);
            arp[cnt++] = vp.getAreaRelativePath();
        }

        for (String p : footers) {
            CSVPath vp = new CSVPath(p);
            arp[cnt++] = vp.getAreaRelativePath();
        }

        context.getTask().attachFiles(arp);
    }

}
