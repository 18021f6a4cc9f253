package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.business.generate.CreativeGenerationArguments;
import com.melvaza.livesite.business.generate.SiteCache;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.optimize.ComponentXmlOptimizedRecipe;
import com.melvaza.livesite.model.page.optimize.ComponentXmlRecipe;
import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.optimost.model.ComponentCreative;
import com.melvaza.livesite.optimost.model.Creative;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Recipe;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.runtime.rendering.optimize.impl.DynamicOptimostContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.task.PageConversionTask;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.PageConversionWebTask;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This task will register Optimost creatives for the experiments of a job.
 * <p/>
 * The generated page is split into single components (each component appearing nested
 * within the template) for registration.
 * <p/>
 * How creatives are generated depends on the 'creative page type' job variable.
 * If it is set to 'page' then '.page' type creatives will be generated, and if it
 * is set to 'html' then the destination directory and suffix of the HTML generation
 * task are used for generating the creatives.
 */
public class CreativesWebTask extends BaseOptimostWebTask {

    public static final int CREATIVE_THRESHOLD = 30;

    /**
     * Name of the spring ID for the 'generate html' web task whose
     * destination directory and suffix job variable names are used
     * when generating HTML creatives
     */
    public static final String WORKFLOW_TASK_BEAN_ID = "workflow.task.PageConversionTask";
 
    /**
     * valid values of 'creative page type' variable
     */
    public static final String CREATIVE_TYPE_HTML = "html";
    public static final String CREATIVE_TYPE_PAGE = "page";
    
    /**
     * Defaults for the task name and job variable name that registerCreatives looks up in the
     * workflow. The setters below replace them, and they must match the names used in the workflow
     * for the lookups to find anything.
     */
    protected String mGenHTMLTaskName = "Generate HTML";
    protected String mCreativePageTypeVariableName = "CreativePageType";
    
    /**
     * Given a job that has associated pages as optimost experiment subjects,
     * register the creatives corresponding to each page with Optimost.
     */
    public void registerCreatives(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        CSTask task = context.getTask();
        // The response document is attached before the try block, so both the Success and the
        // Error outcome reach the client in this same document.
        Document doc = createBaseResponseDocument(context, true);
        ((AjaxWebTaskContext) context).setResponseDocument(doc);
        Element root = doc.getRootElement();

        try {
            LiveSiteContext liveSiteContext = LiveSiteContext.getInstance(request, response);
            BusinessPage bizPage = liveSiteContext.getBusinessPage();
            BusinessPageGenerator bizGenerator = liveSiteContext.getBusinessPageGenerator();
            BusinessOptimost bizOptimost = liveSiteContext.getBusinessOptimost();
            SiteCache siteCache = new SiteCache(liveSiteContext);
            CreativeGenerationArguments genArgs = new CreativeGenerationArguments();
            // Generated files go to a deployment scratch directory keyed by this task's id.
            genArgs.setOutputDir(WorkflowUtils.getDeploymentScratchDir(liveSiteContext.getCSClient(),
                    String.valueOf(context.getTask().getId())).
                    getPath());
            
            // Looked up once for the whole job. It is only read when HTML creatives are requested.
            CSTask genHTMLTask = WorkflowUtils.getTaskByName(context.getWorkflow(), mGenHTMLTaskName);
            String creativePageType = WorkflowUtils.findVariable(context.getTask(), mCreativePageTypeVariableName);
            // The constant comes first in the equals call, so a missing variable does not throw.
            // Any value other than "html", including none, produces '.page' creatives.
            boolean useGenHTML = CREATIVE_TYPE_HTML.equals(creativePageType);
            
            Collection<ComponentCreative> componentCreatives = new ArrayList<ComponentCreative>();

            Collection<String> experimentIds = WorkflowUtils.getJobExperimentIds(context.getWorkflow());
            Collection<Experiment> experiments = bizOptimost.getExperiments(experimentIds);

            // Request parameters prefixed with "param." are passed to every creative generation in
            // this job.
            Map componentParams = PageConversionTask.parsePrefixedParameters("param.", request.getParameterMap());
            // Each experiment is registered as soon as its own creatives are built. A failure
            // part-way leaves earlier experiments registered and later ones unprocessed.
            for (Experiment experiment : experiments) {
            	
            	// Only experiments starting or restarting a wave get creatives.
            	if (experiment.getPublishAction() != Experiment.PublishAction.START_NEW_WAVE && 
            		experiment.getPublishAction() != Experiment.PublishAction.RESTART_CURRENT_WAVE) {
            		continue;
            	}
            	
                for (Subject subject : experiment.getSubjects()) {
                    bizOptimost.getRecipes(experiment, bizPage.getPage(subject.getPageVpath()));

                    Recipe recipe = subject.getCurrentWave("0").getRecipe();
                    Site site = siteCache.getSite(VPathHelper.getInstance().getSiteVPath(subject.getPageVpath()));

                    for (Creative creative : recipe.getCreatives()) {
                        // genArgs is shared by all creatives, so the sites dir and suffix are set
                        // again on every pass. Otherwise values from a previous site would carry
                        // over.
                        if (!useGenHTML) { // we want to generate page creatives
                            genArgs.setSitesDir(site.getName());
                            genArgs.setSuffix(".page");
                        } else { // we want to generate HTML creatives
                            // The Spring bean only supplies variable names. The values themselves
                            // are read from the generate-HTML task's variables.
                            PageConversionWebTask webTaskConfig = 
                                (PageConversionWebTask) WebApplicationContextUtils.getBean(WORKFLOW_TASK_BEAN_ID);
                            String destinationDirectory = 
                                WorkflowUtils.findVariable(genHTMLTask, webTaskConfig.getDestinationDirectoryVariableName());
                            // "${siteName}" in the configured destination becomes the site name,
                            // e.g. "/sites/${siteName}/html" for site "demo" gives
                            // "/sites/demo/html".
                            String actualDestinationDirectory = destinationDirectory.replaceAll("\\$\\{siteName\\}", site.getName());
                            String suffix = WorkflowUtils.findVariable(genHTMLTask, webTaskConfig.getSuffixVariableName());
                            genArgs.setSitesDir(actualDestinationDirectory);
                            genArgs.setSuffix(suffix);
                        }
                        
                        // Maps every component id of this creative to its recipe, so the whole
                        // page is generated with this creative's selections.
                        DynamicOptimostContext optimostContext = generateOptimostContext(creative);

                        // Note -  this generates the creative page /or/ creative HTML, though
                        // we will actually parse the HTML for each experiment component to
                        // transfer creative html to the creative component.
                        String creativeHtml = bizGenerator.generateCreative(optimostContext, site, subject.getPageVpath(),
                                                                                genArgs, componentParams);

                        for (String componentId : creative.getComponentCreatives().keySet()) {
                            ComponentCreative componentCreative = creative.getComponentCreatives().get(componentId);
                            String spanId = OptimostUtils.getSpanId(componentCreative.getComponentName(),
                                                                     componentId);
                            // The prepended script finds the element whose id is spanId and
                            // removes it from the page when it is present. The "o_" prefix only
                            // names the script variable.
                            String spanVar = "o_" + spanId;
                            StringBuffer creativeContent = new StringBuffer();
                            creativeContent.append("<script> var " + spanVar + " = document.getElementById('" + spanId + "'); " +
                                        "if (" + spanVar + " && " + spanVar + ".parentNode) " +
                                            spanVar + ".parentNode.removeChild(" + spanVar + "); </script>");
                            
                            String componentHtml = extractComponentHtml(componentId, creativeHtml);
                            if (null == componentHtml) {
                                // A missing marker ends this experiment and all remaining ones
                                // through the catch below. Experiments already registered stay
                                // registered.
                                throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Failed to extract component " + componentId +
                                    " from page. Ensure there are comments for ls:begin[component-" + componentId +
                                    "] and ls:end[component-" + componentId + "]");
                            }
                            
                            // Remove the <script> content from the creative so that it cannot
                            // write to the document.
                            Pattern scriptPattern = Pattern.compile("<script(.*?)</script>", Pattern.DOTALL);
                            Matcher m = scriptPattern.matcher(componentHtml);
                            // Each script block is found in turn. String.replace then removes
                            // every literal copy of the matched text.
                            while (m.find()) {
                                componentHtml = componentHtml.replace(m.group(0), "");
                            }
                                            
                            mLogger.debug("ComponentId: " + componentId + " html=" + componentHtml);
                            creativeContent.append(componentHtml);
                            // The content holds the removal script first, then the component
                            // markup.
                            componentCreative.setCreativeContent(creativeContent.toString());
                            componentCreatives.add(componentCreative);
                        }
                    }
                }
                
                // Called once per experiment, after the component creatives of every subject have
                // had their content set.
                bizOptimost.registerCreatives(experiment);

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("registerCreatives: registered " + componentCreatives.size() +
                                            " creatives for experiment: " + experiment);
                }

                // release the registered creative HTML
                for (ComponentCreative componentCreative : componentCreatives) {
                    // Content is cleared after registration and the list is emptied. The logged
                    // count therefore covers one experiment, and no HTML is held across
                    // experiments.
                    componentCreative.setCreativeContent(null);
                }
                componentCreatives.clear();
            }

            // Added only when every experiment was processed without an exception.
            root.addElement("Success");
        } catch (Exception e) {
            mLogger.error("Error registering creatives", e);
            addWorkflowError(task, e);
            root.addElement("Error");
        }
    }

    /**
     * Generate an optimost context for generation of a complete creative (component included
     * within template) from the input creative.
     */
    private DynamicOptimostContext generateOptimostContext(Creative creative) {
        DynamicOptimostContext optimostContext = new DynamicOptimostContext();
        for (String componentId : creative.getComponentCreatives().keySet()) {
            ComponentCreative componentCreative = creative.getComponentCreatives().get(componentId);
            // Every component recipe carries the creative's Optimost id as a string plus that
            // component's selected datums.
            ComponentXmlRecipe componentRecipe =
                                    new ComponentXmlOptimizedRecipe(String.valueOf(creative.getOptimostId()),
                                                                componentCreative.getSelectedDatums());
            optimostContext.addRecipe(componentId, componentRecipe);
        }

        return optimostContext;
    }
    
    /**
     * Extract HTML for a given component Id from a creative page. This assumes the
     * ls:begin and ls:end comments are used to wrap a nested component.
     * 
     * @return extracted component HTML, or null if it could not be extracted.
     */
    public static String extractComponentHtml(String componentId, String fullPageHtml) {
        // For id "c1" the match is the text between "<!--ls:begin[component-c1]-->" and
        // "<!--ls:end[component-c1]-->", trimmed. Being greedy, it spans from the first begin
        // marker to the last end marker. Null is returned if either marker is absent.
        Pattern componentPattern = Pattern.compile("<!--ls:begin\\[component-" + componentId + "\\]-->(.*)" +
            "<!--ls:end\\[component-" + componentId + "\\]-->", Pattern.DOTALL);
        Matcher m = componentPattern.matcher(fullPageHtml);
        if (m.find()) {
            return m.group(1).trim();
        }
        return null;
    }
    
    public void setGenHTMLTaskName(String genHTMLTaskName) {
        this.mGenHTMLTaskName = genHTMLTaskName;
    }
    
    public void setCreativePageTypeVariableName(String creativePageTypeVariableName) {
        this.mCreativePageTypeVariableName = creativePageTypeVariableName;
    }

}
