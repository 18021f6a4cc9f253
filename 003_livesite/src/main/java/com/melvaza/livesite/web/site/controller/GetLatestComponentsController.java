package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.metadata.SiteInfo;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.GetLatestForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Separate controller for our get latest UI. Unlike other controllers, we're
 * taking one, lump specification from the user
 * 
 */
@Controller
@RequestMapping("/site/getLatestComponents")
public class GetLatestComponentsController extends LivesiteController {

	// Bean info -- for retrieving info for display, etc.
	/**
	 * Whether or not we're asking for templates as well as just components
	 */
	private static final String BEAN_IS_TEMPLATES = "isTemplates";

	/**
	 * A component that would be updated (on the GetLatestByComponent view)
	 */
	private static final String BEAN_COMPONENTS = "components";

	/**
	 * A page that would be updated (on the GetLatestByPage view)
	 */
	private static final String BEAN_PAGES = "pages";

	/**
	 * Whether there were no valid pages to update
	 */
	private static final String BEAN_NO_VALID_PAGES = "noValidPages";

	/**
	 * The name of the site being updated
	 */
	private static final String BEAN_SITE_NAME = "siteName";

	// Messages we can display (in terms of resource labels)
	/**
	 * Generic update error
	 */
	private static final String MESSAGE_RESOURCE_ERROR_UPDATE = "Component.View.Error.Update";

	/**
	 * Generic update error in overwrite mode
	 */
	private static final String MESSAGE_RESOURCE_ERROR_OVERWRITE = "Component.View.Error.Overwrite";

	/**
	 * Error loading components (Specifically, what we can use to show
	 * components)
	 */
	private static final String MESSAGE_RESOURCE_ERROR_SELECT = "Component.View.Error.Load";

	// Method attribute values (the ones we piggy-back on)

	private static final String METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_PAGE = "componentsSelectiveUpdateByPage";

	/**
	 * Views set this on the form so the next submit reaches the matching selective-update handler;
	 * componentsFormViewByComponent and componentsFormViewByPage each set one.
	 */
	private static final String METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_COMPONENT = "componentsSelectiveUpdateByComponent";

	// Paths for forwarding different forms
	/**
	 * The path for the original (global) componentForm
	 */
	private static final String TARGET_COMPONENTS_FORM = "/Component/GetLatest/GetLatestComponentsForm";

	/**
	 * The path for the view by page form
	 */
	private static final String TARGET_COMPONENTS_VIEW_BY_PAGE_FORM = "/Component/GetLatest/GetLatestComponentsFormViewByPage";

	/**
	 * The path for the view by component form
	 */
	private static final String TARGET_COMPONENTS_VIEW_BY_COMPONENT_FORM = "/Component/GetLatest/GetLatestComponentsFormViewByComponent";

	/**
	 * The target for our progress display (need the full URL because of the
	 * choices the methods make)
	 */
	private static final String TARGET_UPDATING = "/site/getLatestResults/displayProgress.sitepub?method=displayProgress";

	public GetLatestComponentsController() {
	}

	/**
	 * Forwards to the component list for the first GetLatestComponents form. If
	 * there are no pages or components to be updated, indicates that with a
	 * message on the form.<br>
	 * Forwards to:<br>
	 * GetLatestComponentsForm
	 * 
	 */
	@RequestMapping("/componentsForm")
	private String componentsForm(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Replaced on every request so messages from an earlier call are not shown again.
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		try {
			BusinessComponentUpdater bizUpdater = lsContext
					.getBusinessComponentUpdater();
			SiteInfo siteInfo = bizUpdater
					.getPreliminaryUpdateInfo(componentUpdateForm.getVpath());
			// When an update is needed, every page is listed. With no valid pages at all, only the
			// noValidPages flag is set. With pages but nothing to update, neither attribute is
			// set.
			if (siteInfo.isNeedingUpdate()) {
				request.setAttribute(BEAN_PAGES, siteInfo.getAllPages());
			} else if (siteInfo.getPages().size() == 0) {
				request.setAttribute(BEAN_NO_VALID_PAGES, "true");
			}
			request.setAttribute(BEAN_IS_TEMPLATES,
					Boolean.valueOf(siteInfo.isTemplateBranch()));
			request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
		} catch (Exception e) {
			setStackTrace(request, e);
			messages.put("selectError", MESSAGE_RESOURCE_ERROR_SELECT);
			// An empty site name still lets the view render its header when the lookup failed.
			request.setAttribute(BEAN_SITE_NAME, "");
			mLogger.error("Error reading component update info: ", e);
		}

		// Since we won't be redirecting, we should use real request attributes
		// by reusing messages -- the view indexes the correct way
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		// Always forwards, on success and on error, so the messages saved above reach the view.
		return TARGET_COMPONENTS_FORM;
	}

	/**
	 * Forwards to the components-by-component list for the updated components
	 * form.<br>
	 * Forwards to:<br>
	 * GetLatestComponentsFormViewByComponent
	 * 
	 */
	@RequestMapping("/componentsFormViewByComponent")
	protected String componentsFormViewByComponent(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Replaced per request, as in componentsForm.
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		try {
			BusinessComponentUpdater bizUpdater = lsContext
					.getBusinessComponentUpdater();
			SiteInfo siteInfo = bizUpdater
					.getComponentUpdateInfo(componentUpdateForm.getVpath());
			request.setAttribute(BEAN_IS_TEMPLATES,
					Boolean.valueOf(siteInfo.isTemplateBranch()));
			request.setAttribute(BEAN_COMPONENTS,
					siteInfo.getBaseComponentsForUpdate());
			request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put("selectError", MESSAGE_RESOURCE_ERROR_SELECT);
			request.setAttribute(BEAN_SITE_NAME, "");
		}

		// Since we won't be redirecting, we should use real request attributes
		// by reusing messages -- the view indexes the correct way
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		// Set even after a lookup failure, so the form always submits to
		// componentsSelectiveUpdateByComponent.
		componentUpdateForm
				.setMethod(METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_COMPONENT);
		return TARGET_COMPONENTS_VIEW_BY_COMPONENT_FORM;
	}

	/**
	 * Forwards to the components-by-page list for the updated components form.<br>
	 * Forwards to:<br>
	 * GetLatestComponentsFormViewByPage
	 * 
	 */
	@RequestMapping("/componentsFormViewByPage")
	protected String componentsFormViewByPage(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Replaced per request, as in componentsForm.
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		try {
			BusinessComponentUpdater bizUpdater = lsContext
					.getBusinessComponentUpdater();
			// Uses the same component lookup as the by-component view, but exposes the affected
			// pages instead of the base components.
			SiteInfo siteInfo = bizUpdater
					.getComponentUpdateInfo(componentUpdateForm.getVpath());
			request.setAttribute(BEAN_IS_TEMPLATES,
					Boolean.valueOf(siteInfo.isTemplateBranch()));
			request.setAttribute(BEAN_PAGES,
					siteInfo.getPagesForComponentUpdate());
			request.setAttribute(BEAN_SITE_NAME, siteInfo.getName());
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put("selectError", MESSAGE_RESOURCE_ERROR_SELECT);
			request.setAttribute(BEAN_SITE_NAME, "");
		}

		// Since we won't be redirecting, we should use real request attributes
		// by reusing messages -- the view indexes the correct way
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		// Set even after a lookup failure, so the form always submits to
		// componentsSelectiveUpdateByPage.
		componentUpdateForm
				.setMethod(METHOD_COMPONENTS_SELECTIVE_UPDATE_BY_PAGE);
		return TARGET_COMPONENTS_VIEW_BY_PAGE_FORM;
	}

	/**
	 * Uses the "Overwrite" option, then passes the real work off to
	 * componentsGlobalUpdate() -- all the overwrite-specific stuff should be
	 * implemented in *that* method.
	 * 
	 */
	@RequestMapping("/componentsGlobalOverwrite")
	public String componentsGlobalOverwrite(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Only the overwrite flag differs; the shared overload below does the work.
		return componentsGlobalUpdate(componentUpdateForm, request, response,
				true);
	}

	/**
	 * Starts the global update without overwriting.
	 * 
	 */
	@RequestMapping("/componentsGlobalUpdate")
	public String componentsGlobalUpdate(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		return componentsGlobalUpdate(componentUpdateForm, request, response,
				false);
	}

	/**
	 * Starts the global component update, without going through other stages
	 * first. The scope is templates and components, components only, or
	 * templates only.<br>
	 * Forwards to:<br>
	 * GetLatestComponentsForm<br>
	 * or<br>
	 * Redirects to:<br>
	 * /site/getLatestResults/displayProgress.sitepub -- the redirect is in the
	 * form of a GET.
	 * 
	 */
	protected String componentsGlobalUpdate(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response,
			boolean overwrite) throws IOException, ServletException {
		// Replaced per request. An empty map at the end is what allows the redirect to the
		// progress display.
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		// Collect checkbox value when update is called
		componentUpdateForm.setUpdateIDs(request);
		try {
			BusinessComponentUpdater bizUpdater = lsContext
					.getBusinessComponentUpdater();
			SiteInfo updateInfo = null;
			// Scope -1 selects templates and components, 0 components only, and 1 templates only.
			// Any other value leaves updateInfo null and records the update or overwrite error.
			switch (componentUpdateForm.getScope()) {
			case GetLatestForm.SCOPE_BOTH: // templates and components
				updateInfo = bizUpdater.getComponentAndTemplateUpdateInfo(
						componentUpdateForm.getVpath(), false);
				break;
			case GetLatestForm.SCOPE_COMPONENTS: // components
				updateInfo = bizUpdater
						.getComponentUpdateInfo(componentUpdateForm.getVpath());
				break;
			case GetLatestForm.SCOPE_TEMPLATES: // templates
				updateInfo = bizUpdater
						.getTemplateUpdateInfo(componentUpdateForm.getVpath());
				break;
			default:
				// Unknown scope
				String message = (overwrite ? MESSAGE_RESOURCE_ERROR_OVERWRITE
						: MESSAGE_RESOURCE_ERROR_UPDATE);
				messages.put("updateError", message);
				break;
			}
			if (updateInfo != null) {
				// With nothing to update, the form is shown again directly: no message is stored,
				// no update starts and there is no redirect.
				if (!updateInfo.isNeedingUpdate()) {
					request.setAttribute(BEAN_IS_TEMPLATES,
							Boolean.valueOf(updateInfo.isTemplateBranch()));
					request.setAttribute(BEAN_SITE_NAME, updateInfo.getName());
					return TARGET_COMPONENTS_FORM;
				}

				request.setAttribute(BEAN_SITE_NAME, updateInfo.getName());
				// Only the first vpath is passed, so the form must carry at least one. With an
				// empty array this throws ArrayIndexOutOfBoundsException, which the
				// BusinessException handler does not catch.
				bizUpdater.updatePages(
						componentUpdateForm.getVpath()[0],updateInfo, overwrite, false);
			}
		} catch (BusinessException e) {
			setStackTrace(request, e);
			String message = (overwrite ? MESSAGE_RESOURCE_ERROR_OVERWRITE
					: MESSAGE_RESOURCE_ERROR_UPDATE);
			messages.put("updateError", message);
		}

		// Redirect instead, since an update is starting, and we want to show
		// that
		if (messages.isEmpty()) {
			// TARGET_UPDATING already holds its query string, so only the context path is
			// prepended.
			response.sendRedirect(request.getContextPath() + TARGET_UPDATING);
			return null;
		}

		// Pass the error from here upward -- keep form fields correct and all
		// that
		else {
			// Re-renders the global form through componentsForm, which rebuilds the page list and
			// the site name.
			saveMessages(request, messages);
			return componentsForm(componentUpdateForm, request, response);
		}
	}

	/**
	 * Starts the component update for the component/page -- redirects to the
	 * GetLatestResultsController's displayProgress method, which will be the
	 * one called from now on.
	 * 
	 */
	@RequestMapping("/componentsSelectiveUpdate")
	protected String componentsSelectiveUpdate(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response,
			boolean isViewByPage) throws IOException, ServletException {
		// Collect checkbox value when update selected is called
		componentUpdateForm.setUpdateIDs(request);
		// Replaced per request.
		HashMap<String, String> messages = new HashMap<String, String>();
		// The overwrite choice comes from the form here, while the global update takes it from the
		// mapping.
		boolean isOverwrite = componentUpdateForm.getOverwrite();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();
		try {
			// Only the first vpath is used, with the IDs collected above. The final argument is
			// true here, whereas the global update passes false.
			bizUpdater.updatePages(
					componentUpdateForm.getVpath()[0],
					componentUpdateForm.getUpdateIDs(), null,
					isOverwrite, true);
		} catch (BusinessException e) {

			// cancel just this update -- need to close out any parts that have
			// taken place
			bizUpdater.cancelUpdate();
			setStackTrace(request, e);
			String message = (isOverwrite ? MESSAGE_RESOURCE_ERROR_OVERWRITE
					: MESSAGE_RESOURCE_ERROR_UPDATE);
			messages.put("updateError", message);
		}
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
			return isViewByPage ? componentsFormViewByPage(componentUpdateForm, request, response)
					: componentsFormViewByComponent(componentUpdateForm, request, response);
		}
		// Redirect so the update can show progress
		response.sendRedirect(request.getContextPath() + TARGET_UPDATING);
		return null;
	}

	/**
	 * Performs the actual update within the "view by component" scenario. Does
	 * this by piggy-backing on componentsSelectiveUpdate().
	 * 
	 */
	@RequestMapping("/componentsSelectiveUpdateByComponent")
	public String componentsSelectiveUpdateByComponent(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The boolean selects the view-by-page variant; false here means view by component.
		return componentsSelectiveUpdate(componentUpdateForm, request,
				response, false);
	}

	/**
	 * Performs the actual update within the "view by page" scenario. Does
	 * this by piggy-backing on componentsSelectiveUpdate().
	 * 
	 */
	@RequestMapping("/componentsSelectiveUpdateByPage")
	public String componentsSelectiveUpdateByPage(
			@ModelAttribute("componentUpdateForm") GetLatestForm componentUpdateForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
	
		// True marks the view-by-page variant.
		return componentsSelectiveUpdate(componentUpdateForm, request,
				response, true);
	}
}
