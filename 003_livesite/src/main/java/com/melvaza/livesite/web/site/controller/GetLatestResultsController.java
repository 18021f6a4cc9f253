package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.update.UpdateTask;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.web.LivesiteController;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * This controller handles the progress display and the results of a
 * component update.
 * 
 */
@Controller
@RequestMapping("/site/getLatestResults")
public class GetLatestResultsController extends LivesiteController {

	// Targets for forwarding

	/**
	 * The beginning of the request process -- to return back to the form
	 */
	private static final String TARGET_BEGIN = "/site/getLatestComponents/componentsForm.sitepub?method=componentsForm";

	/**
	 * The target for the "in-progress" StatusDisplay, to show how the update is
	 * going
	 */
	private static final String TARGET_IN_PROGRESS = "/Component/GetLatest/GetLatestInProgress";

	/**
	 * The target for the hidden pages that will be refreshed
	 */
	private static final String TARGET_HIDDEN = "/Component/GetLatest/ProgressHidden";

	/**
	 * The target for the results list of pages
	 */
	private static final String TARGET_RESULTS_LIST = "/Component/GetLatest/GetLatestDone";

	/**
	 * The target for the page shown when another user's update is running
	 */
	private static final String TARGET_BLOCKED = "/Component/GetLatest/GetLatestBlocked";

	// Bean attribute names, in case we need to pass a bean

	/**
	 * The successfully updated pages
	 */
	private static final String BEAN_UPDATED_PAGES = "updatedPages";

	/**
	 * The pending for update pages
	 */
	private static final String BEAN_PENDING_PAGES = "pendingPages";

	/**
	 * The pages that had error during update
	 */
	private static final String BEAN_ERROR_PAGES = "errorPages";
	
	/**
	 * Sizes are passed alongside the lists so the view need not compute them.
	 */
	private static final String BEAN_ERROR_PAGES_SIZE = "errorPagesSize";
	
	private static final String BEAN_UPDATED_PAGES_SIZE = "updatedPagesSize";
	
	private static final String BEAN_PENDING_PAGES_SIZE = "pendingPagesSize";

	/**
	 * Request attribute holding the current UpdateTask. It can be null on the results list.
	 */
	private static final String BEAN_TASK = "task";

	// Errors (in terms of the resource labels we can access)
	/**
	 * The results of an update aren't available -- probably the update was
	 * cancelled or didn't finish cleanly
	 */
	private static final String MESSAGE_RESOURCE_ERROR_PROGRESS = "Component.Error.UpdateResultsUnavailable";

	// Messages to be enclosed in the in-progress message box
	private static final String MESSAGE_RESOURCE_UPDATING_PAGES = "Component.View.InProgress.UpdatingPages";

	/**
	 * Page and template label variants are chosen by UpdateTask.isTemplates() in the handlers
	 * below.
	 */
	private static final String MESSAGE_RESOURCE_TOTAL_PAGES = "Component.View.InProgress.Field.TotalPages";

	private static final String MESSAGE_RESOURCE_COMPLETED_PAGES = "Component.View.InProgress.Field.CompletedPages";

	private static final String MESSAGE_RESOURCE_ERROR_PAGES = "Component.View.InProgress.Field.ErrorPages";

	private static final String MESSAGE_RESOURCE_CURRENT_PAGE = "Component.View.InProgress.Field.CurrentPage";

	private static final String MESSAGE_RESOURCE_FULL_PAGE_LIST = "Component.View.InProgress.FullPageList";

	private static final String MESSAGE_RESOURCE_UPDATED_PAGES = "Component.View.Results.UpdatedPages";

	private static final String MESSAGE_RESOURCE_UPDATING_TEMPLATES = "Component.View.InProgress.UpdatingTemplates";

	private static final String MESSAGE_RESOURCE_TOTAL_TEMPLATES = "Component.View.InProgress.Field.TotalTemplates";

	private static final String MESSAGE_RESOURCE_COMPLETED_TEMPLATES = "Component.View.InProgress.Field.CompletedTemplates";

	private static final String MESSAGE_RESOURCE_ERROR_TEMPLATES = "Component.View.InProgress.Field.ErrorTemplates";

	private static final String MESSAGE_RESOURCE_CURRENT_TEMPLATE = "Component.View.InProgress.Field.CurrentTemplate";

	private static final String MESSAGE_RESOURCE_FULL_TEMPLATE_LIST = "Component.View.InProgress.FullTemplateList";

	private static final String MESSAGE_RESOURCE_UPDATED_TEMPLATES = "Component.View.Results.UpdatedTemplates";

	// Request attribute names for the above messages
	/**
	 * The message for the "updating" part of the status display
	 */
	private static final String BEAN_MESSAGE_UPDATING = "messageUpdating";

	/**
	 * The message for the "total" part of the status display
	 */
	private static final String BEAN_MESSAGE_TOTAL = "messageTotal";

	/**
	 * The message for the "completed" part of the status display
	 */
	private static final String BEAN_MESSAGE_COMPLETED = "messageCompleted";

	/**
	 * The message for the "errors" part of the status display
	 */
	private static final String BEAN_MESSAGE_ERROR = "messageError";

	/**
	 * The message for the "current" part of the status display
	 */
	private static final String BEAN_MESSAGE_CURRENT = "messageCurrent";

	/**
	 * The message for the "list" heading of the status display
	 */
	private static final String BEAN_MESSAGE_FULL_LIST = "messageFullList";

	/**
	 * The message for the "results" head on the status display
	 */
	private static final String BEAN_MESSAGE_UPDATED = "messageUpdated";

	/**
	 * Name of the site whose updates we're dealing with
	 */
	private static final String BEAN_SITE_NAME = "siteName";

	/**
	 * The request param name for "vpath" value
	 */
	private static final String REQUEST_PARAM_VPATH = "vpath";

	/**
	 * Checks the current update. Without an update, or for a finished update
	 * that was already viewed, redirects back to the form. A finished update,
	 * or the current user's own update, is shown in the in-progress display;
	 * an update of another user shows the blocked page.
	 * 
	 */
	@RequestMapping("/checkProgress")
	protected String checkProgress(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();
		// There is a single current task across users. Ownership is decided further down by
		// comparing user names.
		UpdateTask task = bizUpdater.getCurrentUpdateTask();
		// Any already-viewed update is no longer valid, so we ignore it. The
		// "blocked" indication only takes place for active updates, that haven't
		// finished yet
		if (task == null) {
			// TARGET_BEGIN already carries ?method=, so every extra parameter is appended with &.
			StringBuffer forwardURL = new StringBuffer();
			forwardURL.append(request.getContextPath());
			forwardURL.append(TARGET_BEGIN);
			addVPathstoForwardURL(request,forwardURL);
			forwardURL.append("&done_page=");
			// A missing parameter becomes the text "null", because String.valueOf on a null
			// reference returns "null". For example, with no done_page this appends
			// "&done_page=null".
			forwardURL.append(URLEncoder.encode(String.valueOf(request.getParameter("done_page")), "UTF-8"));
			forwardURL.append("&full_redirect=");
			forwardURL.append(URLEncoder.encode(String.valueOf(request.getParameter("full_redirect")), "UTF-8"));
			response.sendRedirect(forwardURL.toString());
			return null;
		} 
		else if(task.isFinished()){
			if(lsContext.getSession().isLastUpdateViewed()){
				// Clearing the last update and resetting the flag means the next finished update
				// starts out unviewed.
				lsContext.getSession().setLastUpdate(null);
				lsContext.getSession().setLastUpdateViewed(false);
				StringBuffer forwardURL = new StringBuffer();
				forwardURL.append(request.getContextPath());
				forwardURL.append(TARGET_BEGIN);
				addVPathstoForwardURL(request,forwardURL);
				forwardURL.append("&done_page=");
				forwardURL.append(URLEncoder.encode(String.valueOf(request.getParameter("done_page")), "UTF-8"));
				forwardURL.append("&full_redirect=");
				forwardURL.append(URLEncoder.encode(String.valueOf(request.getParameter("full_redirect")), "UTF-8"));
				response.sendRedirect(forwardURL.toString());
				return null;
			}
			// Marked viewed before it is shown, so the next checkProgress goes back to the form.
			lsContext.getSession().setLastUpdateViewed(true);
			return displayProgress(request, response);
		}
		// For a running task, only its owner sees progress. Everyone else sees the blocked page.
		String username = lsContext.getCSClient().getCurrentUser().getName();
		if (username != null && task != null && username.equals(task.getUserName())) {
			return displayProgress(request, response);
		} 
		else {
			// Send the bean, if possible, just to be on the safe side
			request.setAttribute(BEAN_TASK, task);
			return TARGET_BLOCKED;
		}
	}

	/**
	 * Appends each vpath value as &vpath=<encoded>, keeping request order. For example, "a b"
	 * becomes "&vpath=a+b". With no vpath parameter, nothing is appended.
	 */
	public void addVPathstoForwardURL(HttpServletRequest request,StringBuffer forwardURL) throws UnsupportedEncodingException {
		Map allReqParams = request.getParameterMap();
		if(allReqParams != null) {
			String vpaths[] = request.getParameterValues(REQUEST_PARAM_VPATH);
			if(vpaths != null) {
				for(int i=0;i<vpaths.length;i++) {
					forwardURL.append("&");
					forwardURL.append(REQUEST_PARAM_VPATH);
					forwardURL.append("=");
					forwardURL.append(URLEncoder.encode(vpaths[i], "UTF-8"));
				}
			}
		}
	}
	
	/**
	 * Displays the current progress for a component update. The task and the
	 * display messages are passed as request attributes.<br>
	 * Forwards to:<br>
	 * GetLatestInProgress
	 * 
	 */
	@RequestMapping("/displayProgress")
	protected String displayProgress(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();
		// Without a current task, only the selectError message is stored and the view gets no task
		// bean.
		UpdateTask task = bizUpdater.getCurrentUpdateTask();
		if (task == null) {
			messages
					.put("selectError", MESSAGE_RESOURCE_ERROR_PROGRESS);
		} else {
			request.setAttribute(BEAN_TASK, task);
			// Labels switch between template and page wording so one view serves both kinds of
			// update.
			if (task.isTemplates()) {
				request.setAttribute(BEAN_MESSAGE_UPDATING,
						getMessage(request,MESSAGE_RESOURCE_UPDATING_TEMPLATES));
				request.setAttribute(BEAN_MESSAGE_TOTAL,
						getMessage(request,
								MESSAGE_RESOURCE_TOTAL_TEMPLATES));
				request.setAttribute(BEAN_MESSAGE_COMPLETED,
						getMessage(request,
								MESSAGE_RESOURCE_COMPLETED_TEMPLATES));
				request.setAttribute(BEAN_MESSAGE_ERROR,
						getMessage(request,
								MESSAGE_RESOURCE_ERROR_TEMPLATES));
				request.setAttribute(BEAN_MESSAGE_CURRENT,
						getMessage(request,
								MESSAGE_RESOURCE_CURRENT_TEMPLATE));
			} else {
				request.setAttribute(BEAN_MESSAGE_UPDATING,
						getMessage(request,MESSAGE_RESOURCE_UPDATING_PAGES));
				request.setAttribute(BEAN_MESSAGE_TOTAL,
						getMessage(request,MESSAGE_RESOURCE_TOTAL_PAGES));
				request.setAttribute(BEAN_MESSAGE_COMPLETED,
						getMessage(request,MESSAGE_RESOURCE_COMPLETED_PAGES));
				request.setAttribute(BEAN_MESSAGE_ERROR,
						getMessage(request,MESSAGE_RESOURCE_ERROR_PAGES));
				request.setAttribute(BEAN_MESSAGE_CURRENT,
						getMessage(request,MESSAGE_RESOURCE_CURRENT_PAGE));
			}
		}

		// For use later
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		return TARGET_IN_PROGRESS;
	}

	/**
	 * Displays the hidden part of the componentUpdate frame. This is intended
	 * to be re-loaded over and over, as a way to refresh the update display
	 * without having to refresh the whole window. Used in getLatestInProgress
	 * as a hidden page.
	 * <p>
	 * Forwards to:<br>
	 * ProgressHidden
	 * 
	 */
	@RequestMapping("/progressHidden")
	protected String progressHidden(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		// Replaced per call, because this page is reloaded repeatedly while the update runs.
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();
		UpdateTask task = bizUpdater.getCurrentUpdateTask();
		if (task == null) {
			messages
					.put("selectError", MESSAGE_RESOURCE_ERROR_PROGRESS);
		} else {
			request.setAttribute(BEAN_TASK, task);
			if (task.isTemplates()) {
				request.setAttribute(BEAN_MESSAGE_FULL_LIST,
						getMessage(request,MESSAGE_RESOURCE_FULL_TEMPLATE_LIST));
			} else {
				request.setAttribute(BEAN_MESSAGE_FULL_LIST,
						getMessage(request,MESSAGE_RESOURCE_FULL_PAGE_LIST));
			}
			// We are viewing the update if it's finished, if not we'll
			// find out when we get there.
			if (task.isFinished()) {
				lsContext.getSession().setLastUpdateViewed(true);
			}
		}

		// For use later
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		return TARGET_HIDDEN;
	}

	/**
	 * Displays the list of the results of the current component update
	 * <p>
	 * Forwards to:<br>
	 * GetLatestDone
	 * 
	 */
	@RequestMapping("/resultFileList")
	protected String resultFileList(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();

		UpdateTask task = bizUpdater.getCurrentUpdateTask();
		// Set even when null, so the view can test for a missing task itself.
		request.setAttribute(BEAN_TASK, task);

		if (task != null) {
			try {
				request.setAttribute(BEAN_SITE_NAME, task.getSiteName());
				
				// Send the pending, updated and error pages with their sizes
				List pendingPages = bizUpdater.getPendingPages(task);
				request.setAttribute(BEAN_PENDING_PAGES, pendingPages);
				// Sizes are wrapped as Integer because request attributes hold objects.
				request.setAttribute(BEAN_PENDING_PAGES_SIZE, new Integer(pendingPages.size()));
				
				List updatedPages = bizUpdater.getUpdatedPages(task);
				request.setAttribute(BEAN_UPDATED_PAGES, updatedPages);
				request.setAttribute(BEAN_UPDATED_PAGES_SIZE, new Integer(updatedPages.size()));
				
				List errorPages = bizUpdater.getErrorPages(task);
				request.setAttribute(BEAN_ERROR_PAGES, errorPages);
				request.setAttribute(BEAN_ERROR_PAGES_SIZE, new Integer(errorPages.size()));
				
				if (task.isTemplates()) {
					request.setAttribute(BEAN_MESSAGE_UPDATED,
							getMessage(request,
									MESSAGE_RESOURCE_UPDATED_TEMPLATES));
				} else {
					request.setAttribute(BEAN_MESSAGE_UPDATED,
							getMessage(request,
									MESSAGE_RESOURCE_UPDATED_PAGES));
				}

			}
			// Shouldn't normally happen
			catch (BusinessException e) {
				setStackTrace(request, e);
				messages.put("listError",
						MESSAGE_RESOURCE_ERROR_PROGRESS);
			}
		}

		// Probably shouldn't happen -- but if it does, we're out of luck
		else {
			messages
					.put("listError", MESSAGE_RESOURCE_ERROR_PROGRESS);
		}

		// For use later
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}
		return TARGET_RESULTS_LIST;
	}

	/**
	 * Cancels the current update, if there is one, and shows the hidden
	 * progress part.
	 * <p>
	 * Forwards to:<br>
	 * ProgressHidden<br>
	 * <p>
	 * If there is no current update, the error message is shown.
	 * 
	 */
	@RequestMapping("/cancelUpdate")
	protected String cancelUpdate(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessComponentUpdater bizUpdater = lsContext
				.getBusinessComponentUpdater();
		UpdateTask task = bizUpdater.getCurrentUpdateTask();
		// Cancels only when a task exists. Either way, the hidden progress part renders, showing
		// the error when there is no task.
		if (task != null) {
			// Only the user who owns the running update may cancel it.
			String username = lsContext.getCSClient().getCurrentUser().getName();
			if (username == null || !username.equals(task.getUserName())) {
				request.setAttribute(BEAN_TASK, task);
				return TARGET_BLOCKED;
			}
			bizUpdater.cancelUpdate();
		}
		return progressHidden(request, response);
	}
}
