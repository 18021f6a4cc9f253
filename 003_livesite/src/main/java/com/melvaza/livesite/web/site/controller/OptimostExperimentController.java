/*
 * Serves the XML/JSON Ajax calls for editing a page's Optimost experiment, and builds the list of
 * experiments for a dialog over one or more selected paths. getOptimostExperimentModel reads an
 * experiment and fills the form with its JSON and sorted label/value lists.
 * updateOptimostExperimentModel runs loadOrCreateExperiment, then setFormDataOntoExperiment, then
 * validates the result through getRecipes, and stores it per page vpath in BusinessOptimost.
 * manageExperimentsDialog expands the selected vpaths into page vpaths with findPages and looks up
 * their experiments. Both load paths check the in-progress temp experiment for the vpath first, so
 * an unfinished edit saved by an update takes precedence over stored experiments.
 */
package com.melvaza.livesite.web.site.controller;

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
import com.melvaza.livesite.web.LivesiteController;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/optimost/optimostExperiments")
public class OptimostExperimentController extends LivesiteController
{
	/**
	 * Request parameter that selects the update path. Only PUBLISH and VIEWCREATIVES are compared
	 * against it, so any other value, OK included, or a missing parameter gets the plain temp
	 * save.
	 */
	protected static final String PARAM_ACTION_TYPE = "ACTION_TYPE";
	public static final String OK_ACTION = "OK";
	public static final String PUBLISH_ACTION = "PUBLISH";
	public static final String VIEWCREATIVES_ACTION = "VIEWCREATIVES";
	/**
	 * View name that manageExperimentsDialog returns to render the experiment list.
	 */
	public static final String TARGET_OPTIMOST_EXPERIMENT_DIALOG = "optimostExperiments";
	/**
	 * Set on the form when the page has no experiment. The publish action below is also the
	 * fallback in setFormDataOntoExperiment when the form sends none.
	 */
	public static final Experiment.Status DEFAULT_EXPERIMENT_STATUS = Experiment.Status.NOT_STARTED;
	public static final Experiment.PublishAction DEFAULT_PUBLISH_ACTION = Experiment.PublishAction.START_NEW_WAVE;

	/**
	 * On success the response is <success> holding the form's JSON, which this method sets only
	 * when an experiment was found. Any exception yields <error/> instead.
	 */
	@RequestMapping("/getOptimostExperimentModel")
	public String getOptimostExperimentModel(@ModelAttribute("experimentForm")
	final OptimostExperimentForm experimentForm, final HttpServletRequest request, final HttpServletResponse response) 
			throws IOException, ServletException
	{
		// Set first, so the error body and the success body both go out as UTF-8 XML.
		response.setContentType("text/xml; charset=UTF-8");

		try
		{
			final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
			final BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();
			final BusinessPage businessPage = lsContext.getBusinessPage();
			final String vPath = experimentForm.getVpath();

			Collection<Experiment> experiments = null;

			// first check for an experiment in-progress
			Experiment ex = businessOptimost.loadTempExperiment(vPath);
			// A temp experiment wins over both the id lookup and the vpath lookup, and it is shown
			// alone. This lets an edit saved by updateOptimostExperimentModel, including one saved
			// with errors, be reopened as it was left.
			if (ex != null)
			{
				// hold temp experiment in grid
				experiments = new ArrayList<Experiment>();
				experiments.add(ex);
			}
			else if (StringUtils.isNotEmpty(experimentForm.getId()))
			{
				// hold individual experiment in grid
				experiments = new ArrayList<Experiment>();
				// If getExperiment returns null the list stays empty, and the else branch below
				// fills in the defaults as it does for a new experiment.
				ex = businessOptimost.getExperiment(experimentForm.getId());
				if (ex != null)
				{
					experiments.add(ex);
				}
			}
			else
			{
				// no in-progess or individual experiment
				experiments = businessOptimost.getExperimentsByVpath(vPath);
			}

			// Only the first experiment in the collection's iteration order fills the form. Any
			// others found for the vpath are not reflected.
			if (experiments.size() != 0)
			{
				final Experiment e = experiments.iterator().next();

				experimentForm.setJson(JsonUtils.toJson(e,
						OptimostExperimentForm.JSON_CONFIG));

				// Methods are called on the subject without a null check. An experiment that has
				// no subject for this page therefore throws, and the catch below answers <error/>.
				final Subject s = e.getSubjectByPageVpath(vPath);
				experimentForm.setSubjectName(s.getName());
				experimentForm.setPortfolioLabel(e.getPortfolio().getBranch());
				experimentForm.setActivityTrackingInterval(s
						.getActivityTrackingInterval());
				experimentForm.setStickinessInterval(s.getStickinessInterval());

				// Each module becomes a label/value pair of its name and component id. The list is
				// sorted by LabelValueBean's natural ordering before it goes on the form.
				final List<LabelValueBean> uiComponents = new ArrayList<LabelValueBean>();
				final Iterator<Module> modules = s.getModules().iterator();
				while (modules.hasNext())
				{
					final Module m = modules.next();
					final LabelValueBean component = new LabelValueBean();
					component.setLabel(m.getName());
					component.setValue(m.getComponentId());
					uiComponents.add(component);
				}
				Collections.sort(uiComponents);
				experimentForm.setComponents(uiComponents);

				// Determine the counters if there are any and
				// set these on the experiment form, but not on the base model
				final Collection<Counter> counters = e.getCounters();
				// When the experiment's counters are null, the form's counters are left as they
				// were bound from the request.
				if (counters != null)
				{
					final List<LabelValueBean> sortedCounters = new ArrayList<LabelValueBean>(
							counters.size());
					for (final Counter c : counters)
					{
						final LabelValueBean cBean = new LabelValueBean(
								c.getName(), c.getId());
						sortedCounters.add(cBean);
					}
					Collections.sort(sortedCounters);
					experimentForm.setCounters(sortedCounters);
				}

				// find the active waves for segments for the page
				final Map<String, Long> segmentWaveIds = new HashMap<String, Long>();
				// Maps each rule segment id to the Optimost id of that segment's active wave, and
				// skips segments with no active wave. For example, with two segments of which one
				// has an active wave, the map holds one entry.
				for (final Segment segment : s.getSegments())
				{
					final Wave wave = s.getActiveWave(segment
							.getRuleSegmentId());
					if (wave != null)
					{
						segmentWaveIds.put(segment.getRuleSegmentId(),
								wave.getOptimostId());
					}
				}
				experimentForm.setSegmentWaveIds(segmentWaveIds);

			}
			else
			{
				// new experiment, set default publish action
				experimentForm.setPublishAction(DEFAULT_PUBLISH_ACTION.name());
				experimentForm.setStatus(DEFAULT_EXPERIMENT_STATUS.name());
			}

			// Offers every Optimost counter whose first vpath lies on the same branch as the page,
			// comparing the branches while ignoring the server part. This list is filled whether
			// or not an experiment was found.
			final List<LabelValueBean> uiAvailableCounters = new ArrayList<LabelValueBean>();
			final Collection<Counter> availableCounters = businessOptimost
					.getOptimostCounters();

			final Iterator<Counter> availableCountersIterator = availableCounters
					.iterator();
			while (availableCountersIterator.hasNext())
			{
				final Counter c = availableCountersIterator.next();
				// The page branch is the same on every pass; it is simply rebuilt for each
				// counter.
				final CSVPath pa = new CSVPath(vPath).getBranch();
				final CSVPath ca = new CSVPath(c.getVpaths().iterator().next())
						.getBranch();

				// A counter whose first vpath yields no branch is skipped, and this is logged only
				// at debug level.
				if (ca != null && pa.equalsIgnoreServer(ca))
				{
					uiAvailableCounters.add(new LabelValueBean(c.getName(), c
							.getId()));
				}
				else
				{
					if (mLogger.isDebugEnabled())
					{
						mLogger.debug("skiping counter " + c);
					}
				}
			}

			Collections.sort(uiAvailableCounters);
			experimentForm.setAvailableCounters(uiAvailableCounters);

			// determine the optimized components available on the page
			final Page page = businessPage.getPage(vPath);

			// Lists every optimized component on the page, whether or not it is already a module
			// of the experiment. The UI can then offer the full set to choose from.
			final List<PageComponent> availableComponents = page
					.getOptimizedComponents();
			final List<LabelValueBean> uiAvailableComponents = new ArrayList<LabelValueBean>();

			final Iterator<PageComponent> availableComponentsIterator = availableComponents
					.iterator();
			while (availableComponentsIterator.hasNext())
			{
				final PageComponent pc = availableComponentsIterator.next();

				uiAvailableComponents.add(new LabelValueBean(pc
						.getDisplayName(), pc.getId()));
			}

			Collections.sort(uiAvailableComponents);
			experimentForm.setAvailableComponents(uiAvailableComponents);
		}
		catch (final Exception e)
		{
			// Any failure in the steps above ends in a bare <error/>, and any JSON already put on
			// the form is not sent.
			mLogger.error(
					"An error occurred while getting the Optimost Experiment Model.",
					e);

			return ajaxResponse("<error/>", response);
		}

		// The JSON is wrapped in CDATA so that its quotes and angle brackets are not parsed as XML
		// by the client.
		return ajaxResponse("<success><![CDATA["
				+ experimentForm.getJson() + "]]></success>", response);
	}

	/**
	 * Runs in two phases. First the experiment is loaded, changed and saved as temp or as the
	 * view-creatives copy. Only if that succeeds are PUBLISH and VIEWCREATIVES handled. The
	 * response returns the experiment id when the experiment has one.
	 */
	@RequestMapping("/updateOptimostExperimentModel")
	public String updateOptimostExperimentModel(@ModelAttribute("experimentForm")
	OptimostExperimentForm experimentForm, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		response.setContentType("text/xml; charset=UTF-8");
		// The raw json parameter is copied onto the form. The form's other fields come from
		// Spring's binding of the same request.
		experimentForm.setJson(request.getParameter("json"));
		final LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		final BusinessOptimost businessOptimost = lsContext
				.getBusinessOptimost();
		String actionType = request.getParameter(PARAM_ACTION_TYPE);
		Experiment experiment = null;
		// Stays "000" unless a validation exception message ends in a parenthesised number, which
		// then replaces it.
		String errorCode = "000";
		String errorMessage = "";
		boolean hasError = false;

		try
		{
			// load experiment which is being edited
			experiment = loadOrCreateExperiment(experimentForm, businessOptimost, lsContext);

			// now apply any forms changes
			setFormDataOntoExperiment(experimentForm, experiment, businessOptimost);

			// call remoting service to validate current state
			Collection<Experiment.Error> errors = experiment.getErrors();
			try
			{
				// The recipe check is skipped when the form had no components, so
				// INCOMPLETE_EXPERIMENT_COMPONENTS remains the reported problem.
				if (!errors.contains(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS))
				{
					businessOptimost.getRecipes(experiment, lsContext.getBusinessPage().getPage(experimentForm.getVpath()));
					// getRecipes was successful, so the experiment is not
					// over the experimental values limit
					if (errors.size() > 0)
					{
						// A successful recipe call clears any TOO_MANY_EXPERIMENTAL_VALUES flag
						// left by an earlier failed attempt on this experiment. Other errors are
						// kept.
						errors.remove(Experiment.Error.TOO_MANY_EXPERIMENTAL_VALUES);
					}
				}
			}
			catch (Exception e)
			{
				hasError = true;
				errorMessage = e.getMessage();
				// an error code of 500 at the end of the message is taken
				// to mean the experiment has too many experimental values
				final Pattern pattern = Pattern.compile(".*\\((\\d+)\\)");
				final Matcher m = pattern.matcher(StringUtils.defaultString(errorMessage));
				if (m.matches())
				{
					errorCode = m.group(1);
				}

				// Only code 500 maps to TOO_MANY_EXPERIMENTAL_VALUES. Every other code, including
				// "000", is recorded as UNKNOWN.
				if (errorCode.equals("500"))
				{
					errors.add(Experiment.Error.TOO_MANY_EXPERIMENTAL_VALUES);
					mLogger.error(
							"An error occurred while updating the Optimost Experiment model. "
									+ errorMessage, e);

				}
				else
				{
					errors.add(Experiment.Error.UNKNOWN);
					mLogger.error(
							"An error occurred while updating the Optimost Experiment model.",
							e);
				}
			}

			// On a validation failure the experiment is still saved as the temp copy, so the next
			// load shows it with its errors. The code from the message goes back in the error
			// element.
			if (hasError)
			{
				// holding temp experiment to fix issues
				businessOptimost.saveTempExperiment(experimentForm.getVpath(), experiment);

				return ajaxResponse("<error code='" + errorCode 
						+ "'>Optimost.PageEdit.OptimostExperiment.Error.Saving</error>", response);
			}

			// VIEWCREATIVES saves a separate copy and leaves the temp experiment as it was. Every
			// other action discards that copy and replaces the temp experiment with this one.
			if (VIEWCREATIVES_ACTION.equals(actionType))
			{
				// not creating a temporary experiment, just save an experiment
				// to view in the creative panel
				businessOptimost.saveViewCreativesExperiment(experimentForm.getVpath(), experiment);
			}
			else
			{
				// clear the experiment copy used to hold creatives on re-loaded edit dialogs
				businessOptimost.clearViewCreativesExperiment(experimentForm.getVpath());

				// temp save the experiment
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("Saving Experiment: " + experiment.getName());
				}
				businessOptimost.saveTempExperiment(experimentForm.getVpath(),experiment);
			}
			
		}
		catch (final Exception e)
		{
			// Covers failures while loading, applying or saving. This includes a publish action
			// name that Enum.valueOf rejects. The response carries no error code.
			mLogger.error(
					"An error occurred while updating the Optimost Experiment model.",
					e);

			return ajaxResponse("<error>Optimost.PageEdit.OptimostExperiment.Error.Saving</error>", response);
		}

		// Runs only after the temp save has succeeded. PUBLISH updates the page first, so the
		// recipes are fetched against the page as it now stands. VIEWCREATIVES only fetches the
		// recipes.
		if (PUBLISH_ACTION.equals(actionType)
				|| VIEWCREATIVES_ACTION.equals(actionType))
		{
			try
			{
				if (PUBLISH_ACTION.equals(actionType))
				{
					// update the page for the PUBLISH action
					lsContext.getBusinessPage().updatePage(experimentForm.getVpath(), false);
				}

				// call remoting service
				final Page page = lsContext.getBusinessPage().getPage(experimentForm.getVpath());
				businessOptimost.getRecipes(experiment, page);
			}
			catch (BusinessException be)
			{
				// check for invalid credentials
				if (be.getErrorCode() == BusinessErrors.OPTIMOST_AUTH_ERROR)
				{
					mLogger.error("An Optimost connection error occurred while updating the temp experiment model");
					return ajaxResponse("<error>Optimost.Authentication.Test.Failure</error>", response);
				}
				return ajaxResponse("<error/>", response);
			}
			catch (final Exception e)
			{
				mLogger.error(
						"An error occurred while validating the Optimost Experiment with Optimost.",e);

				return ajaxResponse("<error>Optimost.PageEdit.OptimostExperiment.Error.ValidatingOptimost</error>", response);				
			}
		}

		String responseXml = "<success/>";

		// The experiment's id is returned only when it is non-empty. An experiment without an id
		// answers with a plain <success/>.
		if (experiment != null
				&& StringUtils.isNotEmpty(experiment.getId()))
		{
			responseXml = "<success><![CDATA[{'experimentId':'"
					+ experiment.getId() + "'}]]></success>";
		}

		return ajaxResponse(responseXml, response);
	}

	/**
	 * Resolves the experiment to edit in order: the temp experiment for the vpath, then the
	 * experiment for the form id, then the single experiment stored on the vpath. If two or more
	 * experiments sit on the vpath, or the id matches nothing, a new experiment is created. It
	 * gets a portfolio keyed by branch vpath, "_" and site name, so branch B and site S give
	 * "B_S".
	 */
	protected Experiment loadOrCreateExperiment(
			final OptimostExperimentForm experimentForm,
			final BusinessOptimost businessOptimost, final LiveSiteContext lsContext)
	{
		Experiment experiment = null;
		final BusinessSite businessSite = lsContext.getBusinessSite();
		
		// first check for an experiment in-progress
		experiment = businessOptimost.loadTempExperiment(experimentForm.getVpath());
		
		if(experiment == null)
		{
			final String id = experimentForm.getId();
			if (StringUtils.isNotEmpty(id))
			{
				// holding individual experiment
				experiment = businessOptimost.getExperiment(id);
			}
			else
			{
				Collection<Experiment> experiments = businessOptimost
						.getExperimentsByVpath(experimentForm.getVpath());
				if (experiments.size() == 1)
				{
					experiment = experiments.iterator().next();
				}
			}

			if (experiment == null)
			{
				experiment = new Experiment();
				Portfolio portfolio = businessOptimost
						.getOrCreatePortfolio(VPathHelper.getInstance()
								.getBranchVPath(experimentForm.getVpath())
								+ "_"
								+ businessSite.getSite(
										VPathHelper.getInstance().getSiteVPath(
												experimentForm.getVpath()))
										.getName());
				experiment.setPortfolio(portfolio);
			}
		}
		return experiment;
	}

	/**
	 * Overwrites the experiment's name, description, modules, counters and subject intervals from
	 * the form. It also sets or clears the INCOMPLETE errors that updateOptimostExperimentModel
	 * checks afterwards. The publish action is parsed last, so a bad value throws only after
	 * everything else has been applied.
	 */
	protected void setFormDataOntoExperiment(
			final OptimostExperimentForm experimentForm,
			final Experiment experiment,
			final BusinessOptimost businessOptimost) {
		//
		// Extract the data from the form, validate it and put in the
		// experiment
		//
		// Name
		experiment.setName(experimentForm.getName());

		// Description
		experiment.setDescription(experimentForm.getDescription());

		// Subject and module
		final String pageVpath = experimentForm.getVpath();
		Subject subject = experiment
				.getSubjectByPageVpath(pageVpath);

		// A new experiment, or one with no subject for this page, gets a subject named after the
		// page's name and tied to the page vpath.
		if (subject == null)
		{
			subject = new Subject();
			subject.setName(VPathHelper.getInstance().getPageName(pageVpath));
			subject.setPageVpath(pageVpath);

			experiment.addSubject(subject);
		}

		// remove all the existing modules from the subject
		subject.getModules().removeAll(subject.getModules());

		// Each entry is a map with "value" holding the component id and "label" holding the name,
		// as bound from the request. The raw cast relies on that shape.
		Iterator components = experimentForm.getComponents().iterator();
		// An empty selection flags INCOMPLETE_EXPERIMENT_COMPONENTS and leaves the subject with no
		// modules.
		if (experimentForm.getComponents().size() == 0)
		{
			experiment.getErrors().add(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);
		}
		else
		{
			experiment.getErrors().remove(Experiment.Error.INCOMPLETE_EXPERIMENT_COMPONENTS);

			while (components.hasNext())
			{
				HashMap<String, String> c = (HashMap<String, String>)components.next();
				String componentId = c.get("value");
				String componentName = c.get("label");

				//Try and find the component by ID.
				Module m = subject.getModuleByComponentId(componentId);

				//If a module is not found, create one.
				if (m == null)
				{
					m = new Module();
					m.setSubject(subject);
					m.setComponentId(componentId);
					m.setName(componentName);
				}
				subject.addModule(m);
			}
		}
		// Counters - collect all the counters that this form references
		// in a new collection and replace the experiment's counters with it
		Iterator counters = experimentForm.getCounters().iterator();
		// The HashSet drops a counter that is referenced twice, by Counter equality. Ids that
		// getOptimostCounter cannot resolve are dropped without any error flag.
		Collection<Counter> newCounters = new HashSet<Counter>();
		if (experimentForm.getCounters().size() == 0)
		{
			experiment.getErrors().add(Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);
		}
		else
		{
			experiment.getErrors().remove(Experiment.Error.INCOMPLETE_EXPERIMENT_COUNTERS);
			while (counters.hasNext())
			{
				HashMap<String, String> c = (HashMap<String, String>) counters.next();
				String counterId = c.get("value");
				Counter counter = businessOptimost.getOptimostCounter(counterId);
				if (counter != null)
				{
					newCounters.add(counter);
				}
			}
		}
		// The experiment's own collection is cleared and refilled in place rather than replaced.
		experiment.getCounters().removeAll(experiment.getCounters());
		experiment.getCounters().addAll(newCounters);

		// The intervals are applied to every subject of the experiment, not only to the one for
		// this page.
		Iterator<Subject> subjects = experiment.getSubjects().iterator();
		while (subjects.hasNext())
		{
			Subject subj = subjects.next();
			subj.setStickinessInterval(experimentForm.getStickinessInterval());
			subj.setActivityTrackingInterval(experimentForm.getActivityTrackingInterval());

			// ensure that a default segment has been added
			Segment primary = subj.getSegmentByRuleId(
					com.melvaza.livesite.model.rule.Segment.DEFAULT.getId());
			//note: we are only creating a new primary segment here if one does not already exist
			//If we do have a segment, we will hold on to it and continue to use it.
			if(primary == null)
			{
				primary = new Segment();
				primary.setRuleSegmentId(com.melvaza.livesite.model.rule.Segment.DEFAULT.getId());
				primary.setName(com.melvaza.livesite.model.rule.Segment.DEFAULT.getName());
				subj.getSegments().add(primary);
				
				if (mLogger.isDebugEnabled())
				{
					mLogger.debug("setFormDataOntoExperiment: added segment: " + primary
							+ " to subject: " + subj);
				}

			}
		}

		// Publish action
		Experiment.PublishAction publishAction = DEFAULT_PUBLISH_ACTION;
		// A non-empty value must exactly match a constant name, or Enum.valueOf throws
		// IllegalArgumentException. An empty value keeps the default and logs an error.
		if (StringUtils.isNotEmpty(experimentForm.getPublishAction()))
		{
			publishAction = Enum.valueOf(Experiment.PublishAction.class,
					experimentForm.getPublishAction());
		}
		else
		{
			// We must have a valid publish action, so fall back to the default
			mLogger.error(
					"setFormDataOntoExperiment: invalid publish action received: "
					+ publishAction + ", setting to default: "
					+ DEFAULT_PUBLISH_ACTION);
		}
		experiment.setPublishAction(publishAction);
	}
	
	/**
	 * Returns the page name, the help and publish URLs as JSON in CDATA. Each help URL is the
	 * context path plus a request attribute, so a missing attribute appends the text "null".
	 */
	@RequestMapping("/getPageInfo")
	public String getPageInfo(@ModelAttribute("experimentForm")
	final OptimostExperimentForm experimentForm, final HttpServletRequest request, 
	final HttpServletResponse response) 
			throws IOException, ServletException
    {
		response.setContentType("text/xml; charset=UTF-8");
		final String vPath = experimentForm.getVpath();
		final Map<String, String> info = new HashMap<String, String>();
        
        try
        {
            final String pageName = VPathHelper.getInstance().getPageName(vPath);
            info.put("pageName", pageName);
            
            final String setupHelpUrl = request.getContextPath() 
            		+ request.getAttribute("Help.ccpro.Page.OptimostExperimentSetup");
            info.put("setupHelpUrl", setupHelpUrl);
            
            // The publish URL is the fixed group submit command under the context path.
            final String publishUrl = (request.getContextPath() + "/command/iw.group.submit");
            info.put("publishUrl", publishUrl);

            final String detailsHelpUrl = request.getContextPath() 
            		+ request.getAttribute("Help.ccpro.Page.OptimostExperimentDetails");
            info.put("detailsHelpUrl", detailsHelpUrl);
            
            final String confirmEditHelpUrl = request.getContextPath() 
            		+ request.getAttribute("Help.ccpro.Page.OptimostExperimentDetails");
            info.put("confirmEditHelpUrl", confirmEditHelpUrl);

            final String json = JsonUtils.toJson(info);
           	return ajaxResponse("<success><![CDATA["+ json + "]]></success>", response);
        }
        catch (final Exception e)
        {
            mLogger.error("An error occurred while getting the page information for " +
            		"the Optimost Experiment Model.", e);
            
           	return ajaxResponse("<error/>", response);
        }
    }
    
	/**
	 * Ready the model to show a list of experiments belonging to a given vpath or directory
	 */
	@RequestMapping("/manageExperimentsDialog")
	public String manageExperimentsDialog(@ModelAttribute("experimentsForm") 
	final OptimostExperimentsForm experimentsForm, final HttpServletRequest request, 
	final HttpServletResponse response) 
			throws IOException, ServletException
	{
		try
		{
			final LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			
			final BusinessOptimost businessOptimost = lsContext.getBusinessOptimost();

			final String[] vpathParams = request.getParameterValues("vpath");
			final String cwd = request.getParameter("cwd.vpath");
			
			Collection<String> vpaths = new ArrayList<String>();
			// A single vpath equal to the current directory means that directory, or the page it
			// names, is the selection, and it is expanded on its own. Otherwise each vpath is
			// expanded separately into one ArrayList, so overlapping selections can list a page
			// twice.
			if (vpathParams.length <= 1
					&& vpathParams[0].equals(cwd))
			{
				/*
				 * If the vpath param and the cwd param are the same, either a
				 * directory or a single page is selected. Get the actual fully
				 * qualified page vpaths.
				 */

				vpaths = findPages(lsContext,
						request.getParameter("cwd.vpath"));
			}
			else
			{
				/*
				 * Handle multiple vpathParams.
				 */
				for (int i = 0; i < vpathParams.length; i++)
				{
					vpaths.addAll(findPages(lsContext,vpathParams[i]));
				}
			}
			
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Looking for experiments on " + vpaths.size() + " pages");
			}
			
			// When no pages are found, the lookup is skipped and the form keeps whatever
			// experiments it already held.
			if(vpaths.size() > 0)
			{
				Collection<Experiment> experiments = businessOptimost.getExperimentsByVpath(vpaths);
				experimentsForm.setExperiments(experiments);
			}
			
			if (mLogger.isDebugEnabled())
			{
				mLogger.debug("Found " + experimentsForm.getExperiments().size() + " experiments");
			}
			return TARGET_OPTIMOST_EXPERIMENT_DIALOG;
		}
		catch (final Exception e)
		{
			// Any failure is rethrown as UNSPECIFIED_ERROR, so the dialog view is not returned.
			throw new BusinessException(BusinessErrors.UNSPECIFIED_ERROR,
					"Problem getting Experiments", e);
		}
	}
	
	/**
	 * Given a vPath, find all the pages under that vPath.
	 * If given a page vPath, the page vPath itself is returned.
	 */
	private Collection<String> findPages(LiveSiteContext lsContext, String vPath) throws CSInvalidVPathException, CSException
	{
		Collection<String> vpaths = new ArrayList<String>();

		final CSClient csClient = lsContext.getCSClient();
		final SimpleFileVpathProcessor processor = new SimpleFileVpathProcessor();

		final CSVPath rootPath = new CSVPath(vPath);
		final CSNode topNode = csClient.getRoot().lookupByVPath(rootPath);

		/*
		 * Single page selection.
		 */
		if (topNode instanceof CSFile
				&& vPath.toLowerCase().endsWith(".page".toLowerCase()))
		{
			// A file whose vpath ends in ".page", in any case, is returned alone. A file with any
			// other name is neither a directory nor an area, so it produces an empty list.
			vpaths.add(vPath);
			
			return vpaths;
		}

		CSDir topDir = null;
		// A directory is walked directly, and an area is walked from its root directory. Any other
		// node leaves topDir null and returns the empty list.
		if (topNode instanceof CSDir)
		{
			topDir = (CSDir) topNode;
		}
		else if (topNode instanceof CSArea)
		{
			topDir = ((CSArea) topNode).getRootDir();
		}

		if (topDir != null)
		{
			// The Spider walks files and directories below topDir, passing names that match the
			// page suffix pattern to the processor. The processor's collected vpaths are read only
			// after run returns.
			final String regex = FileCommandUtils.PAGE_SUFFIX_PATTERN.toString();

			final Spider spider = new Spider(csClient, topDir, Spider.FILES_AND_DIRECTORIES, regex, (SpiderProcessor) processor);
			spider.run();

			vpaths.addAll(processor.getVpaths());
		}
		
		return vpaths;
	}
}
