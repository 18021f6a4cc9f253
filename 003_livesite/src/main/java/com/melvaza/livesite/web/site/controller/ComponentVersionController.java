/*
 * Shows and applies version synchronization for a page component by comparing the version stored
 * on the page with the version of the base component it came from. versionForm works out whether
 * the base still exists or has moved, fills the form with both version numbers and sets flags for
 * the view. synchronizeComponent updates one component through BusinessComponentUpdater and then
 * re-renders through versionForm. synchronizeComponentsAndTemplates updates several components and
 * templates in one call and answers with an XML document built by AjaxUtils. The form's action
 * value chooses between update and overwrite.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.web.BasePropertiesController;
import com.melvaza.livesite.web.site.form.ComponentVersionForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/site/component")
public class ComponentVersionController extends BasePropertiesController
{
	private static final String BEAN_NEW_VERSION_AVAILABLE = "newVersionAvailable";

	private static final String BEAN_BASE_COMPONENT_MOVED = "baseComponentMoved";

	private static final String BEAN_PAGE_VERSION_VPATH = "pageVersionVPath";
	
	private static final String BEAN_IS_TEMPLATE = "isTemplate";

	private static final String METHOD_SYNCHRONIZE_COMPONENT = "synchronizeComponent";

	private static final String TARGET_VERSION_FORM = "VersionForm";
	
	private static final String TARGET_DELETED_COMPONENT = "deletedComponent";

	/**
	 * Only ACTION_OVERWRITE is tested, so any other action number, ACTION_UPDATE included, reaches
	 * the updater as overwrite false.
	 */
	public static final int ACTION_UPDATE = 0;
	public static final int ACTION_OVERWRITE = 1;
	
	private static final String MESSAGE_RESOURCE_UPDATE_SUCCESS = "ComponentProperties.Version.Success";
	private static final String MESSAGE_RESOURCE_UPDATE_ERROR = "ComponentProperties.Version.Error.Save";
	private static final String MESSAGE_RESOURCE_SELECT_ERROR = "ComponentProperties.Version.Error.Get";
	/**
	 * Used instead of the generic select error when the caught BusinessException carries
	 * BusinessErrors.INVALID_VPATH.
	 */
	private static final String MESSAGE_RESOURCE_INVALID_VPATH = "ComponentProperties.Version.Error.Vpath";

	/**
	 * Gets the component version information, sets the action for the form and returns the version form view.
	 * 
	 * @param versionForm
	 *            the version form
	 * @param request
	 *            HTTP request
	 * @param response
	 *            HTTP response
	 * @return the view name
	 * @throws IOException
	 *             on I/O error
	 * @throws ServletException
	 *             on Servlet error
	 */
	@RequestMapping(value = "/versionForm")
	private String versionForm(@ModelAttribute("componentVersionForm") ComponentVersionForm versionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		// Retrieve the selected component object
		Page page = lsContext.getBusinessPage().getPage(versionForm.getVpath());
		PageComponent pageComponent = page.getComponent(versionForm.getID());

		try
		{
			BusinessComponent businessComponentIfc = lsContext.getBusinessComponent();
			// Read-only is true when the component with this ID belongs to the page's template;
			// the same value is stored again as isTemplateComponent further down.
			request.setAttribute("isReadOnly", Boolean.toString(page.isTemplateComponent(versionForm.getID())));
			request.setAttribute(BEAN_IS_TEMPLATE, Boolean.toString(page.getIsTemplate()));
			
			// Stays 0 when the base component neither exists nor has moved; the form then gets
			// base version 0 and its componentVPath is left unchanged.
			long baseComponentVersion = 0;
			//check if we're dealing with an "orphaned" page component
			//
			boolean componentExists = businessComponentIfc.componentExists(pageComponent.getVPath());
			// componentMoved is only queried when the component does not exist at its vpath, so
			// the two flags are never both true.
			boolean componentMoved = !componentExists
					&& businessComponentIfc.componentMoved(pageComponent.getVPath());
			if (componentExists || componentMoved)
			{
				String baseComponentVPath = pageComponent.getVPath();
				BaseComponent baseComponent;

				// A moved component is read from its new vpath with getBaseComponent, while an
				// existing one is read with getBaseComponentFromPage; in both cases the form takes
				// the base component's vpath and version.
				if (componentMoved)
				{
					request.setAttribute(BEAN_BASE_COMPONENT_MOVED, "true");
					baseComponentVPath = businessComponentIfc.getMovedComponentVPath(baseComponentVPath);

					baseComponent = businessComponentIfc.getBaseComponent(baseComponentVPath);
				}
				else
				{
					baseComponent = businessComponentIfc.getBaseComponentFromPage(baseComponentVPath);
				}
				baseComponentVersion = baseComponent.getVersion();
				versionForm.setComponentVPath(baseComponent.getVPath());
			}

			String pageVersionVPath = businessComponentIfc.getComponentVersionVPath(pageComponent.getVPath(),
					pageComponent.getVersion());
			// The vpath of the version the page holds is only exposed when the business layer
			// returns one.
			if (pageVersionVPath != null)
			{
				request.setAttribute(BEAN_PAGE_VERSION_VPATH, pageVersionVPath);
			}

			// if moved or newer version exists, display the update button
			if (componentMoved || pageComponent.getVersion() < baseComponentVersion)
			{
				// Example: page version 3 with base version 5 sets this flag; equal versions set
				// it only when the component has moved.
				request.setAttribute(BEAN_NEW_VERSION_AVAILABLE, "true");
			}
			
			request.setAttribute("isTemplateComponent", Boolean.toString(page.isTemplateComponent(versionForm.getID())));

			versionForm.setPageComponentVersion(pageComponent.getVersion());
			versionForm.setBaseComponentVersion(baseComponentVersion);
		}
		catch (BusinessException e)
		{
			// Both cases store the error under selectError, so the view shows a single message and
			// only the key differs.
			if (e.getErrorCode() == BusinessErrors.INVALID_VPATH)
			{
				messages.put("selectError", MESSAGE_RESOURCE_INVALID_VPATH);
			}
			else
			{
				messages.put("selectError", MESSAGE_RESOURCE_SELECT_ERROR);
			}
			setStackTrace(request, e);
		}

		if (!messages.isEmpty())
		{
			saveMessages(request, messages);
		}
		// The method and component name are set after the try block, so they are set even after a
		// caught error and the form posts to synchronizeComponent.
		versionForm.setMethod(METHOD_SYNCHRONIZE_COMPONENT);
		request.setAttribute("componentName", pageComponent.getDisplayName());
		return "/Component/Properties/VersionForm";
	}
	
	/**
	 * Updates the component version
	 * 
	 * @param versionForm
	 *            the version form
	 * @param request
	 *            the http request
	 * @param response
	 *            the http response
	 * @return the view name
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws ServletException
	 */
	@RequestMapping(value = "/synchronizeComponent")
	public String synchronizeComponent(@ModelAttribute("componentVersionForm") ComponentVersionForm versionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		// Check for Validation errors before attempting to save
		if (messages.isEmpty())
		{
			// Save the PageComponentVersion
			try
			{
				// Call BusinessComponent to update the version
				//
				BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
				mLogger.debug("versionForm.getAction():  " + versionForm.getAction());
				// The page vpath, the component ID and the overwrite choice go to the updater;
				// afterwards the page is reloaded and checked for the ID, and if the ID is gone
				// the deletedComponent view is returned instead of the form.
				bizUpdater.updatePageComponent(versionForm.getVpath(), versionForm.getID(), versionForm.getAction() == ACTION_OVERWRITE);

				Page page = lsContext.getBusinessPage().getPage(versionForm.getVpath());
				if (!page.containsComponentID(versionForm.getID()))
				{
					return TARGET_DELETED_COMPONENT;
				}
			}
			catch (BusinessException e)
			{
				setStackTrace(request, e);
				messages.put("updateFormError",MESSAGE_RESOURCE_UPDATE_ERROR);
			}
		}

		// Success attributes are set only when no update error was caught, and before versionForm
		// runs.
		if (messages.isEmpty())
		{
			request.setAttribute("ReloadChildWindows", "yes");
			request.setAttribute("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_UPDATE_SUCCESS));
			// The window is closed only when the form asks for it.
			if (versionForm.getCloseAfterUpdate())
			{
				request.setAttribute("closeWindow", "true");
			}
		}

		// Re-enters versionForm with the same form, so the versions shown reflect the state after
		// the update.
		return versionForm(versionForm, request, response);
	}
	
	@RequestMapping(value = "/synchronizeComponentsAndTemplates")
	public String synchronizeComponentsAndTemplates(@ModelAttribute("componentVersionForm") ComponentVersionForm versionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException
	{
		// The method writes the XML itself and returns null so no view is resolved.
		response.setContentType("text/xml; charset=UTF-8");

		String ajaxResult;
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		// Save the PageComponentVersion
		try
		{
			// Call BusinessComponent to update the version
			//
			BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
			mLogger.debug("versionForm.getAction():  " + versionForm.getAction());
			// Components are updated before templates; if the component update throws, the
			// templates are not updated and an error document is written instead of the success
			// document.
			bizUpdater.updatePageComponents(versionForm.getVpath(), versionForm.getComponentIds(),
					versionForm.getAction() == ACTION_OVERWRITE);
			bizUpdater.updatePageTemplates(versionForm.getVpath(), versionForm.getTemplateIds(),
					versionForm.getAction() == ACTION_OVERWRITE);
			
			ajaxResult = AjaxUtils.createSuccessDocument();
		}
		catch (BusinessException e)
		{
			setStackTrace(request, e);
			ajaxResult = AjaxUtils.createErrorDocument(getMessage(request, MESSAGE_RESOURCE_UPDATE_ERROR));
		}
		response.getWriter().print(ajaxResult);
		return null;
	}
}
