package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSInvalidVPathException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessOptimost;
import com.melvaza.livesite.business.BusinessPage;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.cssdk.filesys.SimpleFileVpathProcessor;
import com.melvaza.livesite.common.cssdk.filesys.Spider;
import com.melvaza.livesite.common.cssdk.filesys.SpiderProcessor;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.FileCommandUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.optimost.model.Counter;
import com.melvaza.livesite.optimost.model.Experiment;
import com.melvaza.livesite.optimost.model.Module;
import com.melvaza.livesite.optimost.model.Portfolio;
import com.melvaza.livesite.optimost.model.Segment;
import com.melvaza.livesite.optimost.model.Subject;
import com.melvaza.livesite.optimost.model.Wave;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.OptimostExperimentForm;
import com.melvaza.livesite.web.site.form.OptimostExperimentsForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.MessageResources;

/**
 * Action for dealing with experiment editor dialog
 */
public class OptimostExperimentAction extends LivesiteAction
{

    /**
     * parameter used to indicate which action the user has taken.
     */
    protected static final String PARAM_ACTION_TYPE = "ACTION_TYPE";

    /**
     * Indicates that the user wishes to save the experiment's properties but does not publish it.
     */
    public static final String OK_ACTION = "OK";

    /**
     * Indicates that the user wishes to save the experiment's properties and publish it.
     */
    public static final String PUBLISH_ACTION = "PUBLISH";

    /**
     * Indicates that the user wishes to view the creatives for the experiment.
     */
    public static final String VIEWCREATIVES_ACTION = "VIEWCREATIVES";

    /**
     * name of dialog that allows editing of experiment properties
     */
    public static final String TARGET_OPTIMOST_EXPERIMENT_DIALOG = "optimostExperiments";

    /**
     * the default status for a new Experiment.
     */
    public static final Experiment.Status DEFAULT_EXPERIMENT_STATUS = Experiment.Status.NOT_STARTED;

    /**
     * The default publishAction for a new Experiment.
     *
     * @see Experiment.PublishAction#START_NEW_WAVE
     */
    public static final Experiment.PublishAction DEFAULT_PUBLISH_ACTION = Experiment.PublishAction.START_NEW_WAVE;

    /**
     * Get the actual optimost experiment model. If one exists, return it, otherwise
     * return defaults.
     *
     * @param mapping  the action mapping
     * @param form the action form
     * @param request the servlet request
     * @param response the servlet response
     * @return the action forward
     * @throws IOException if errors occur
     * @throws ServletException if errors occur
     */
    public ActionForward getOptimostExperimentModel(ActionMapping mapping,
                                                    ActionForm form,
                                                    HttpServletRequest request,
                                                    HttpServletResponse response)
            throws IOException, ServletException
    {
        // Every reply here, success or error, is an XML fragment sent through ajaxResponse, so the
        // content type is set before any branch can return.
        response.setContentType("text/xml; charset=UTF-8");
        OptimostExperimentForm experimentForm = (OptimostExperimentForm) form;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
            BusinessPage businessPage = lsContext.getBusinessPage();

            String vPath = experimentForm.getVpath();
            Collection<Experiment> experiments = null;
            // Lookup order is temp copy, then explicit id, then experiments on the page vpath.
            // This is the same order loadOrCreateExperiment uses when saving, so the dialog edits
            // what the save will update.
            Experiment ex = businessOptimost.loadTempExperiment(vPath);

            if (ex != null) {
                // use temp experiment as the experiment to edit
                experiments = new ArrayList<Experiment>();
                experiments.add(ex);

            } else if (StringUtils.isNotEmpty(experimentForm.getId())) {
                experiments = new ArrayList<Experiment>();
                ex = businessOptimost.getExperiment(experimentForm.getId());
                if (ex != null) {
                    experiments.add(ex);
                }

            } else {
                experiments = businessOptimost.getExperimentsByVpath(vPath);
            }

            // An id that finds nothing leaves the list empty and falls through to the defaults.
            // When several experiments share the page, only the first one from the iterator is
            // shown.
            if (experiments.size() != 0) {
                Experiment e = experiments.iterator().next();
                // The JSON is taken from the experiment as loaded, before any form field below is
                // set. It is the only model data put into the success reply.
                experimentForm.setJson(JsonUtils.toJson(e, OptimostExperimentForm.JSON_CONFIG));
                // An experiment can hold subjects for several pages, so the per-page fields come
                // from the subject bound to this vpath.
                Subject s = e.getSubjectByPageVpath(vPath);

                experimentForm.setSubjectName(s.getName());
                experimentForm.setPortfolioLabel(e.getPortfolio().getBranch());
                experimentForm.setActivityTrackingInterval(s.getActivityTrackingInterval());
                experimentForm.setStickinessInterval(s.getStickinessInterval());

                // only show the content components, ie componentId and name that have been selected.
                List<LabelValueBean> uiComponents = new ArrayList<LabelValueBean>();
                Iterator<Module> modules = s.getModules().iterator();

                while (modules.hasNext()) {
                    Module m = modules.next();
                    LabelValueBean component = new LabelValueBean();
                    component.setLabel(m.getName());
                    component.setValue(m.getComponentId());
                    uiComponents.add(component);
                }

                // Sorting relies on LabelValueBean's natural ordering, so the dialog lists modules
                // in the same order on every load.
                Collections.sort(uiComponents);
                experimentForm.setComponents(uiComponents);

                Collection<Counter> counters = e.getCounters();
                // With no counter collection the form's counters are left as they were, not set to
                // an empty list.
                if (counters != null) {
                    List<LabelValueBean> sortedCounters = new ArrayList<LabelValueBean>(counters.size());
                    for (Counter c : counters) {
                        // only the name of the counter is shown
                        LabelValueBean cBean = new LabelValueBean(c.getName(), c.getId());
                        sortedCounters.add(cBean);
                    }
                    Collections.sort(sortedCounters);
                    experimentForm.setCounters(sortedCounters);
                }

                // store the Optimost id of the active wave on each segment
                Map<String, Long> segmentWaveIds = new HashMap<String, Long>();
                // Segments with no active wave are left out of the map rather than mapped to null,
                // so the client sees only waves that exist.
                for (Segment segment : s.getSegments()) {
                    Wave wave = s.getActiveWave(segment.getRuleSegmentId());
                    if (wave != null) {
                        segmentWaveIds.put(segment.getRuleSegmentId(), wave.getOptimostId());
                    }
                }

                experimentForm.setSegmentWaveIds(segmentWaveIds);

            } else {
                // With no experiment, only the publish action and status get defaults. The JSON
                // stays whatever the form already holds.
                experimentForm.setPublishAction(DEFAULT_PUBLISH_ACTION.name());
                experimentForm.setStatus(DEFAULT_EXPERIMENT_STATUS.name());
            }

            List<LabelValueBean> uiAvailableCounters = new ArrayList<LabelValueBean>();
            Collection<Counter> availableCounters = businessOptimost.getOptimostCounters();
            Iterator<Counter> availableCountersIterator = availableCounters.iterator();
            while (availableCountersIterator.hasNext()) {
                Counter c = availableCountersIterator.next();
                // A counter is offered only when its first vpath is on the same branch as the
                // page, compared ignoring the server part. Later vpaths of a counter never decide.
                CSVPath pa = new CSVPath(vPath).getBranch();
                CSVPath ca = new CSVPath(c.getVpaths().iterator().next()).getBranch();
                
                if(ca != null && pa.equalsIgnoreServer(ca)) {
                    uiAvailableCounters.add(new LabelValueBean(c.getName(), c.getId()));
                }
                else {
                    if(mLogger.isDebugEnabled()) {
                        mLogger.debug("skiping counter "+c);
                    }
                }
            }
            Collections.sort(uiAvailableCounters);

            experimentForm.setAvailableCounters(uiAvailableCounters);

            // get the list of allowed components to be tested from the Page
            Page page = businessPage.getPage(vPath);
            List<PageComponent> availableComponents = page.getOptimizedComponents();
            List<LabelValueBean> uiAvailableComponents = new ArrayList<LabelValueBean>();
            Iterator<PageComponent> availableComponentsIterator = availableComponents.iterator();
            while (availableComponentsIterator.hasNext()) {
                PageComponent pc = availableComponentsIterator.next();
                uiAvailableComponents.add(new LabelValueBean(pc.getDisplayName(), pc.getId()));
            }
            Collections.sort(uiAvailableComponents);
            experimentForm.setAvailableComponents(uiAvailableComponents);

        } catch (Exception e) {
            // Any failure, including from the business services, yields a bare <error/>; the cause
            // is only in the log.
            mLogger.error("An error occurred while getting the Optimost Experiment Model.", e);
            return ajaxResponse("<error/>", response);
        }

        return ajaxResponse("<success><![CDATA[" + experimentForm.getJson() + "]]></success>", response);
    }

    /**
     * update the optimost experiment model in the temp table and then either
     * publish it (start new wave) or reprocess it
     *
     * @param mapping  the action mapping
     * @param form the action form
     * @param request the servlet request
     * @param response the servlet response
     * @return the action forward
     * @throws IOException if errors occur
     * @throws ServletException if errors occur
     */
    public ActionForward updateOptimostExperimentModel(ActionMapping mapping,
                                                   ActionForm form,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response)
            throws IOException, ServletException
    {

    	
        response.setContentType("text/xml; charset=UTF-8");
        OptimostExperimentForm experimentForm = (OptimostExperimentForm) form;
        experimentForm.setJson(request.getParameter("json"));
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
        String actionType = request.getParameter(PARAM_ACTION_TYPE);
        Experiment experiment = null;
        // "000" means no code was extracted. It stays when the message has no trailing "(digits)".
        String errorCode = "000";
        String errorMessage = "";
        boolean hasError = false;

        try {
            // The errors collection belongs to the experiment, so errors added or removed below
            // are saved along with it.
            experiment = loadOrCreateExperiment(experimentForm, businessOptimost, lsContext);
            setFormDataOntoExperiment(experimentForm, experiment, businessOptimost);

            Collection<Experiment.Error> errors = experiment.getErrors();
            
            try{
	        	// With no components selected the Optimost check is skipped, and the experiment is
	        	// saved carrying only the incomplete error.
	        	if (!errors.contains(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS)) {
		        	// the getRecipes() method fails if there are too many experimental values,
		        	// which is shown to the user; all other errors get a generic message
		        	businessOptimost.getRecipes(experiment, lsContext.getBusinessPage().getPage(experimentForm.getVpath()));
		        	
		        	// assume that if that was ok then we can remove too many experimental values
		        	// from the problem list
		        	if (errors.size() > 0) {
		        		errors.remove(Experiment.Error.TOO_MANY_EXPERIMENTAL_VALUES);
		        	}
	        	}
            }
            catch(Exception e) {
            	hasError = true;
        		errorMessage = e.getMessage();
            	
        		// extract the error code from a message ending in "(code)"
        		Pattern pattern = Pattern.compile(".*\\((\\d+)\\)");
        		Matcher m = pattern.matcher(errorMessage == null ? "" : errorMessage);
        		
        		if(m.matches()) {
        			errorCode = m.group(1);
        		}
        		
        		// Only code 500 maps to a specific error; every other code becomes UNKNOWN, yet
        		// the extracted code is still returned to the client.
        		if(errorCode.equals("500")) {  // too many experimental values
        			errors.add(Experiment.Error.TOO_MANY_EXPERIMENTAL_VALUES);
        			mLogger.error("An error occurred while updating the Optimost Experiment model. "+errorMessage,e);
        		}
        		else {
            		errors.add(Experiment.Error.UNKNOWN);
            		mLogger.error("An error occurred while updating the Optimost Experiment model.", e);
        		}
        	}

            // The experiment is saved to temp even when the check fails, so its recorded error is
            // kept and the dialog can reload it. Publishing and view-creatives handling are not
            // reached on this path.
            if (hasError) {
            	businessOptimost.saveTempExperiment(experimentForm.getVpath(), experiment);
            	return ajaxResponse("<error code='"+errorCode+"'>Optimost.PageEdit.OptimostExperiment.Error.Saving</error>", response);
            }

            // View creatives stores a separate copy and leaves the temp experiment untouched.
            if (VIEWCREATIVES_ACTION.equals(actionType)) {

                businessOptimost.saveViewCreativesExperiment(experimentForm.getVpath(), experiment);

            } else {
                // save the experiment to the temp tables
                businessOptimost.clearViewCreativesExperiment(experimentForm.getVpath());

                if (log.isDebugEnabled()) {
                    log.debug("Saving Experiment: " + experiment.getName());
                }

                businessOptimost.saveTempExperiment(experimentForm.getVpath(), experiment);
            }

        } catch (Exception e) {
            mLogger.error("An error occurred while updating the Optimost Experiment model.", e);
            return ajaxResponse("<error>Optimost.PageEdit.OptimostExperiment.Error.Saving</error>", response);
        }

        // Both publish and view creatives revalidate with Optimost after saving; a plain OK never
        // calls Optimost here.
        if (PUBLISH_ACTION.equals(actionType) || VIEWCREATIVES_ACTION.equals(actionType)) {
            try {
            	if (PUBLISH_ACTION.equals(actionType)) {
	                // update the page before validating the experiment
               		lsContext.getBusinessPage().updatePage(experimentForm.getVpath(), false);
            	}

                // The page is reloaded after updatePage so the check sees the updated page rather
                // than an earlier copy.
                Page page = lsContext.getBusinessPage().getPage(experimentForm.getVpath());
                businessOptimost.getRecipes(experiment, page);

            } catch (BusinessException be) {
                // Business error code 200 is reported as an Optimost authentication failure; any
                // other business error gives a bare <error/> and is not logged.
                if (be.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR) {
                    mLogger.error("An Optimost connection error occurred while updating the temp experiment model");
                    return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);
                } else
                    return ajaxResponse("<error/>", response);
               
            } catch (Exception e) {
                mLogger.error("An error occurred while validating the Optimost Experiment with Optimost.", e);
                return ajaxResponse("<error>Optimost.PageEdit.OptimostExperiment.Error.ValidatingOptimost</error>", response);
            }

        }

        // Only an experiment that already has an id reports it back; otherwise the reply is an
        // empty <success/>.
        String responseXml = (experiment != null && StringUtils.isNotEmpty(experiment.getId())) 
        ? "<success><![CDATA[{'experimentId':'" + experiment.getId() + "'}]]></success>" : "<success/>";
        
        return ajaxResponse(responseXml, response);
    }

    /**
     * Load the Experiment from the temp repository. If not there, load from alt repository based on
     * Experiment id in the form. If not there, load any Experiment associated with the Page the user
     * is currently working with. If none there, then we are starting a brand new Experiment.
     *
     * @param experimentForm the form bean with submitted values
     * @param businessOptimost the business service to work with
     * @param lsContext the livesite servlet context
     * @return the Experiment to be worked with
     */
    protected Experiment loadOrCreateExperiment(OptimostExperimentForm experimentForm, BusinessOptimost businessOptimost, LiveSiteContext lsContext) {
        Experiment experiment = null;
        BusinessSite businessSite = lsContext.getBusinessSite();

        // always use experiment in temp repository first
        experiment = businessOptimost.loadTempExperiment(experimentForm.getVpath());

        if (experiment == null) {
            String id = experimentForm.getId();
            if (StringUtils.isNotEmpty(id)) {
                // load as an update
                experiment = businessOptimost.getExperiment(id);

            } else {
                Collection<Experiment> experiments = businessOptimost.getExperimentsByVpath(experimentForm.getVpath());
                // Zero or several experiments on the page both lead to a new experiment. The read
                // path instead shows the first of several.
                if (experiments.size() == 1) {
                    // load this experiment
                    experiment = experiments.iterator().next();

                }
                // else create a new experiment
            }
            // Also reached when the form's id matched no experiment.
            if (experiment == null) {
                experiment = new Experiment();
                // Portfolio key is the page's branch vpath, "_" and the name of the site at the
                // page's site vpath. For branch B and site S the key is "B_S", so each site on a
                // branch gets its own portfolio.
                Portfolio p = businessOptimost.getOrCreatePortfolio(VPathHelper.getInstance().getBranchVPath(experimentForm.getVpath())+"_"+businessSite.getSite(com.melvaza.livesite.util.VPathHelper.getInstance().getSiteVPath(experimentForm.getVpath())).getName());
                experiment.setPortfolio(p);
            }
        }

        return experiment;
    }

    /**
     * Set properties from the experiment form onto the experiment
     *
     * @param experimentForm the form with data submitted from the GWT client
     * @param experiment the experiment to have its properties updated
     */
    protected void setFormDataOntoExperiment(OptimostExperimentForm experimentForm, Experiment experiment, BusinessOptimost businessOptimost) {
        // Name and description are always overwritten from the form, even when empty.
        experiment.setName(experimentForm.getName());
        experiment.setDescription(experimentForm.getDescription());

        String pageVpath = experimentForm.getVpath();
        // A subject is created only for this page; subjects for other pages keep their modules.
        Subject subject = experiment.getSubjectByPageVpath(pageVpath);
        if (subject == null) {
            subject = new Subject();
            subject.setName(VPathHelper.getInstance().getPageName(pageVpath));
            subject.setPageVpath(pageVpath);
            experiment.addSubject(subject);
        }

        // The module list is cleared in place and rebuilt from the form, so a component missing
        // from the form is dropped.
        subject.getModules().removeAll(subject.getModules());

        // new set of modules
        Iterator components = experimentForm.getComponents().iterator();

        // validate that at least one modules has been selected before we persist
        if (experimentForm.getComponents().size() == 0) {
            // With no components the error is recorded and the modules stay empty. The experiment
            // is still returned to be saved.
            experiment.getErrors().add(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);

        } else {
            experiment.getErrors().remove(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);

            while (components.hasNext()) {
                // Each submitted component is a map whose "value" is the component id and "label"
                // its name.
                HashMap<String, String> c = (HashMap<String, String>) components.next();
                String componentId = c.get("value");
                String componentName = c.get("label");

                Module m = subject.getModuleByComponentId(componentId);
                if (m == null) {
                    m = new Module();
                    m.setSubject(subject);
                    m.setComponentId(componentId);
                    m.setName(componentName);
                }

                subject.addModule(m);
            }
        }


        // new set of counters
        Iterator counters = experimentForm.getCounters().iterator();
        // A HashSet, so a counter submitted twice is kept once, as far as Counter's equals and
        // hashCode allow.
        Collection<com.melvaza.livesite.optimost.model.Counter> newCounters = new HashSet<com.melvaza.livesite.optimost.model.Counter>();

        if (experimentForm.getCounters().size() == 0) {
            experiment.getErrors().add(Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);

        } else {
            experiment.getErrors().remove(Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);

            while (counters.hasNext()) {
                HashMap<String, String> c = (HashMap<String, String>) counters.next();
                String counterId = c.get("value");

                // Unknown counter ids are skipped silently. If every id is unknown, the counters
                // end up empty without the incomplete-counters error.
                Counter counter = businessOptimost.getOptimostCounter(counterId);
                if (counter != null) {
                    newCounters.add(counter);
                }
            }
        }

        // Cleared and refilled in place, so the experiment keeps its own collection instance.
        experiment.getCounters().removeAll(experiment.getCounters());
        experiment.getCounters().addAll(newCounters);

        // update stickiness and AtI settings and make sure there is a default segment
        for (Subject subj : experiment.getSubjects()) {
            subj.setStickinessInterval(experimentForm.getStickinessInterval());
            subj.setActivityTrackingInterval(experimentForm.getActivityTrackingInterval());

            Segment primary = subj.getSegmentByRuleId(com.melvaza.livesite.model.rule.Segment.DEFAULT.getId());
            if (primary == null) {
                primary = new Segment();
                primary.setRuleSegmentId(com.melvaza.livesite.model.rule.Segment.DEFAULT.getId());
                primary.setName(com.melvaza.livesite.model.rule.Segment.DEFAULT.getName());
                subj.getSegments().add(primary);
                if(mLogger.isDebugEnabled()) {
                	mLogger.debug("setFormDataOntoExperiment: added segment: "+primary+" to subject: "+subj);
                }
            }
            
        }

        Experiment.PublishAction publishAction = DEFAULT_PUBLISH_ACTION;
        if (StringUtils.isNotEmpty(experimentForm.getPublishAction())) {
            // An unknown non-empty name makes valueOf throw IllegalArgumentException. The caller
            // turns that into the saving error reply.
            publishAction = Enum.valueOf(Experiment.PublishAction.class, experimentForm.getPublishAction());

        } else {
            mLogger.error("setFormDataOntoExperiment: invalid publish action received: " + publishAction+", setting to default: "+DEFAULT_PUBLISH_ACTION);
        }

        experiment.setPublishAction(publishAction);
    }

    /**
     * Get the name of the Page and URL to the help page for the Optimost Test Page dialog
     *
     * @param mapping the struts mapping of the incoming struts action
     * @param form the form with request params
     * @param request the servlet request
     * @param response the servlet response
     * @return data in JSON format info about the page: name, page help Url, etc
     * @throws IOException if something goes wrong
     * @throws ServletException if something goes wrong
     */
    public ActionForward getPageInfo(ActionMapping mapping,
                                                    ActionForm form,
                                                    HttpServletRequest request,
                                                    HttpServletResponse response)
            throws IOException, ServletException
    {
        response.setContentType("text/xml; charset=UTF-8");
        OptimostExperimentForm experimentForm = (OptimostExperimentForm) form;
        MessageResources msgResources = getResources(request);
        String vPath = experimentForm.getVpath();
        Map<String, String> info = new HashMap<String, String>();

        try {
            String pageName = VPathHelper.getInstance().getPageName(vPath);
            info.put("pageName", pageName);
            // Help links are the context path plus a message resource for the request locale, so
            // they follow the user's language.
            String setupHelpUrl = request.getContextPath() + msgResources.getMessage(getLocale(request), "Help.ccpro.Page.OptimostExperimentSetup");
            info.put("setupHelpUrl", setupHelpUrl);

            String publishUrl = request.getContextPath() + "/command/iw.group.submit";
            info.put("publishUrl", publishUrl);

            String detailsHelpUrl = request.getContextPath() + msgResources.getMessage(getLocale(request), "Help.ccpro.Page.OptimostExperimentDetails");
            info.put("detailsHelpUrl", detailsHelpUrl);
            
            String confirmEditHelpUrl = request.getContextPath() + msgResources.getMessage(getLocale(request), "Help.ccpro.Page.OptimostConfirmEditPage");
            info.put("confirmEditHelpUrl", confirmEditHelpUrl);

            String json = JsonUtils.toJson(info);
            return ajaxResponse("<success><![CDATA[" + json + "]]></success>", response);

        } catch (Exception e) {
            mLogger.error("An error occurred while getting the page information for the Optimost Experiment Model.", e);
            return ajaxResponse("<error/>", response);
        }
    }

    /**
     * Method to load all Experiments in the directory or if not there then in the subdirs.
     * If there is only one experiment, it is loaded, and then the user is presented with
     * the editing dialog. Otherwise, the user is presented with a choice of Experiments.
     *
     * @param mapping the Struts ActionMapping added to the HttpServletRequest
     * @param form the ActionForm that provides access to any data we might need
     * @param request the HttpServletRequest
     * @param response the HttpServletResponse
     * @return the ActionForward indicating where to go next
     * @throws IOException if errors occur
     * @throws ServletException if errors occur
     */
    public ActionForward manageExperimentsDialog(ActionMapping mapping, ActionForm form,
                                                     HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {

        OptimostExperimentsForm experimentsForm = (OptimostExperimentsForm) form;

        try {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

            String[] vpathParams = request.getParameterValues("vpath");
            String cwd = request.getParameter("cwd.vpath");
            Collection<String> vpaths = new ArrayList<String>();

            // if we have only one path and it is the cwd, we assume it was run on a folder, not pages
            if (vpathParams.length <= 1 && vpathParams[0].equals(cwd)) {
                // only one and is folder, spider for pages
                vpaths = findPages(lsContext, request.getParameter("cwd.vpath"));

            } else {
                // assume multiple items are pages and collect them as vpaths
                for (int i = 0; i < vpathParams.length; i++) {
                    vpaths.addAll(findPages(lsContext, vpathParams[i]));
                }
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Looking for experiments on " + vpaths.size() + " pages");
            }
            // With no pages found, the form's experiments are left as they were.
            if (vpaths.size() > 0) {
                Collection<Experiment> experiments = businessOptimost.getExperimentsByVpath(vpaths);
                experimentsForm.setExperiments(experiments);
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found " + experimentsForm.getExperiments().size() + " experiments");
            }
        } catch (Exception e) {
            // Every failure, checked or not, is rethrown as a BusinessException with code -1
            // instead of returning a forward.
            throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR, "Problem getting Experiments", e);
        }

        return mapping.findForward(TARGET_OPTIMOST_EXPERIMENT_DIALOG);
    }

    /**
     * Helper method to find all pages given a vpath.
     *
     * @param lsContext the LiveSiteContext so we have access to CS SDK
     * @param vPath the vpath to run the spider from
     * @return the Collection of String vpaths of all pages found at or below the vpath given
     * @throws CSInvalidVPathException if an error occurs
     * @throws CSException if an error occurs
     */
    private Collection<String> findPages(LiveSiteContext lsContext, String vPath) throws CSInvalidVPathException, CSException {
        Collection<String> vpaths = new ArrayList<String>();
        CSClient csClient = lsContext.getCSClient();

        SpiderProcessor vpathCollector = new SimpleFileVpathProcessor();
        CSVPath rootPath = new CSVPath(vPath);
        CSNode topNode = csClient.getRoot().lookupByVPath(rootPath);

        // if root is a file and specified vpath is a page, we have our one page that
        // was selected in the UI
        if (topNode instanceof CSFile && vPath.toLowerCase().endsWith(".page".toLowerCase())) {
            vpaths.add(vPath);
            return vpaths;
        }

        CSDir topDir = null;
        // An area is spidered from its root dir. Any other node, such as a non-page file, yields
        // an empty collection.
        if (topNode instanceof CSDir) {
            topDir = (CSDir) topNode;
        } else if (topNode instanceof CSArea) {
            topDir = ((CSArea) topNode).getRootDir();
        }

        if (topDir != null) {
            String regex = FileCommandUtils.PAGE_SUFFIX_PATTERN.toString();
            // Only files matching the page suffix pattern are collected from the spider into the
            // result.
            Spider spider = new Spider(csClient, topDir, Spider.FILES_AND_DIRECTORIES, regex, vpathCollector);
            spider.run();
            vpaths.addAll(((SimpleFileVpathProcessor) vpathCollector).getVpaths());
        }

        return vpaths;
    }

}
