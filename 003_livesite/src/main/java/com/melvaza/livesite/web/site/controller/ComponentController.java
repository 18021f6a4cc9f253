package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.business.BusinessSite;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.model.property.PropertyError;
import com.melvaza.livesite.model.rendering.PageType;
import com.melvaza.livesite.model.rendering.RenderingEngine;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.CacheTimeList;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.ui.teamsite.util.TeamSiteLicenseUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Spring MVC controller for the component editor under /site/component. Each handler returns a
 * view name. Most failures are not thrown: they are stored as message keys through saveMessages,
 * and the target view is returned as usual, so views must check for saved messages.
 */
@Controller
@RequestMapping(value = "/site/component")
public class ComponentController extends LivesiteController {

	private static final String BEAN_ALL_CACHE_TIMES = "allCacheTimes";

	/**
	 * Beans.
	 */
	private static final String BEAN_SITES = "sites";
	private static final String BEAN_PREFERENCES = "preferences";

	/**
	 * The stylesheets bean.
	 */
	private static final String BEAN_STYLESHEETS = "stylesheets";

	/**
	 * Request scope bean that includes any errors produced during component
	 * preview/save.
	 */
	private static final String BEAN_VALIDATE_ERRORS = "validateErrors";

	/**
	 * Bean which is set if all the tasks have been completed for a
	 * successful insert.
	 */
	protected static final String BEAN_DONE = "done";

	/**
	 * The bean used to indicate that the save operation was successful and
	 * hence the component editor should be closed.
	 */
	protected static final String BEAN_CLOSE_EDITOR = "closeEditorWindow";

	/**
	 * Bean containing list of page types.
	 */
	protected static final String BEAN_PAGE_TYPES = "pageTypes";

	/**
	 * Bean containing list of required page layouts for all page types.
	 */
	protected static final String BEAN_REQUIRED_PAGE_LAYOUTS = "requiredPageLayouts";

	/**
	 * Bean containing list of rendering engines.
	 */
	protected static final String BEAN_RENDERING_ENGINES = "renderingEngines";

	/**
	 * Bean containing the currently selected rendering engine.
	 */
	protected static final String BEAN_RENDERING_ENGINE = "renderingEngine";

	/**
	 * Bean containing the currently selected content type.
	 */
	protected static final String BEAN_CONTENT_TYPE = "contentType";

	/**
	 * Dispatch method names.
	 */
	protected static final String METHOD_UPDATE_FORM = "updateForm";
	protected static final String METHOD_UPDATE = "update";
	protected static final String METHOD_CREATE = "create";
	protected static final String METHOD_XSL2_CREATE = "createXsl2";
	protected static final String METHOD_FTL_CREATE = "createFtl";
	protected static final String METHOD_PREVIEW = "preview";
	protected static final String METHOD_CREATE_HTML = "createHTML";
	protected static final String METHOD_CREATE_FORM = "createForm";
	protected static final String METHOD_CREATE_HTML_FORM = "createHTMLForm";
	protected static final String COMPONENT_FORM_VPATH = "component_form_vpath";
	protected static final String METHOD_SELECT_CREATE_COMPONENT_FORM = "selectCreateComponentForm";

	/**
	 * Component editor forwards.
	 */
	private static final String TARGET_EDIT_FORM = "/Component/Edit/EditForm";
	private static final String TARGET_EDIT_HIDDEN = "/Component/Edit/EditHidden";
	private static final String TARGET_LOAD_HIDDEN = "/Component/Edit/LoadComponentHidden";
	private static final String TARGET_OPEN_COMPONENT_EDIT = "/Component/Edit/OpenComponentEdit";
	private static final String TARGET_SELECT_CREATE_FORM = "/Component/SelectCreateComponentForm";
	private static final String TARGET_SUBMIT_WORKFLOW = "/ccstd-start-workflow";
	private static final String TARGET_NO_LICENSE = "/errors/NoLicense";

	/**
	 * Resources.
	 */
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD = "Component.Error.Load";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE = "Component.Error.Update";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE = "Component.Error.Create";
	private static final String MESSAGE_RESOURCE_ERROR_DUPLICATE = "Component.Error.Duplicate";
	private static final String MESSAGE_RESOURCE_ERROR_LOCK = "Component.Error.Locked";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW = "Component.Error.Preview";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED = "Component.Error.UpdateFailed";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED = "Component.Error.CreateFailed";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED = "Component.Error.PreviewFailed";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET = "Component.Error.DOM.Stylesheet";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES = "Component.Error.DOM.Properties";
	private static final String MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA = "Component.Error.DOM.Data";

	/**
	 * Request scope attributes for forwarding error information to the user.
	 */
	private static final String ERROR_COMPONENT_EDIT = "errorComponentEdit";
	private static final String ERROR_LOAD_COMPONENT = "errorLoadComponent";

	/**
	 * Log mechanism.
	 */
	private static final Log LOGGER = LogFactory
			.getLog(ComponentController.class);

	/**
	 * Prepares the component editor. When the dispatch method is
	 * <code>createForm</code>, a unique VPath is generated for the new
	 * component. The resulting VPath is stored in the request under
	 * ${@link #COMPONENT_FORM_VPATH}; on failure an error is stored under
	 * ${@link #ERROR_LOAD_COMPONENT}.
	 *
	 * @param componentForm form bean with fields for the editing of the
	 * component
	 * @param request browser http request object
	 * @param response browser http response object
	 * @return the view name of the component editor
	 * @exception IOException generic I/O exception
	 * @exception ServletException generic servlet exception
	 */
	@RequestMapping(value = "/openComponentEdit")
	public String openComponentEdit(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_OPEN_COMPONENT_EDIT;
		// A new messages map is created at the start of every handler, so entries from an earlier
		// call are never saved again. saveMessages runs only when this call added something.
		HashMap<String, String> messages = new HashMap<String, String>();
		String dispatchMethod = componentForm.getDispatchMethod();

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessComponent businessComponentIfc = lsContext
					.getBusinessComponent();
			// See if a component was created with the new component name and
			// create unique vpath if so
			if (METHOD_CREATE_FORM.equals(dispatchMethod)) {
				componentForm.setVpath(businessComponentIfc
						.getNewComponentVPath(componentForm.getVpath()));
			}
			// This is reached only when no BusinessException was thrown. On failure the attribute
			// is absent and ERROR_LOAD_COMPONENT is saved instead.
			request.setAttribute(COMPONENT_FORM_VPATH,
					componentForm.getVpath());
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put(ERROR_LOAD_COMPONENT, MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD);
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * Opens the editor for a new component. The dispatch method is always forced to
	 * selectCreateComponentForm, and a unique vpath is derived from the raw "vpath" request
	 * parameter.
	 */
	@RequestMapping(value = "/openComponentCreate")
	public String openComponentCreate(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_OPEN_COMPONENT_EDIT;
		HashMap<String, String> messages = new HashMap<String, String>();
		componentForm.setDispatchMethod(METHOD_SELECT_CREATE_COMPONENT_FORM);
		// The request parameter replaces whatever vpath was bound to the form. A missing parameter
		// therefore reaches getNewComponentVPath as null.
		componentForm.setVpath(request.getParameter("vpath"));

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessComponent businessComponentIfc = lsContext
					.getBusinessComponent();

			// See if a component was created with the new component name and
			// create unique vpath if so
			componentForm.setVpath(businessComponentIfc
					.getNewComponentVPath(componentForm.getVpath()));
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put(ERROR_LOAD_COMPONENT, MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD);
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * This function invokes the form preparation for Create.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/createForm")
	public String createForm(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// The method must be set before delegating, because editForm and its view read the same
		// form instance.
		componentForm.setMethod(METHOD_CREATE);
		return editForm(componentForm, request, response);
	}

	/**
	 * This function invokes the form preparation for Update.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/updateForm")
	public String updateForm(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		componentForm.setMethod(METHOD_UPDATE);
		return editForm(componentForm, request, response);
	}

	/**
	 * This method prepares the edit form of the component.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/editForm")
	private String editForm(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// need to make sure user is licensed to create components
		if (!TeamSiteLicenseUtils.isLicensedForSitePublisher()) {
			return TARGET_NO_LICENSE;
		}

		// get the contextual livesite context.
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
				response);
		BusinessSite businessSiteIfc = lsContext.getBusinessSite();

		String target = TARGET_EDIT_FORM;
		List<PageType> pageTypes = PageType.getPageTypes();

		// expose the beans needed by the edit form.
		request.setAttribute(BEAN_PREFERENCES, lsContext.getSession()
				.getPreferences());
		request.setAttribute(BEAN_ALL_CACHE_TIMES,
				CacheTimeList.getCacheTimes(getMessageResourcesSpring(), getLocale()));
		// Sites are listed for the store taken from the component vpath, not from the preview
		// site.
		request.setAttribute(BEAN_SITES, businessSiteIfc
				.getAvailableSites(VPathHelper.getInstance().getStoreName(
						componentForm.getVpath())));
		request.setAttribute(BEAN_PAGE_TYPES, pageTypes);
		// The raw Map type comes from getRenderingEngines.
		Map renderingEngine = RenderingEngine.getRenderingEngines();
		// Remove null from list of rendering engines
		renderingEngine.remove(null);

		request.setAttribute(BEAN_RENDERING_ENGINES, renderingEngine);
		// Get selected rendering engine
		String renderingEngineId = request.getParameter("skinRenderingEngine");
		// BEAN_RENDERING_ENGINE is set only when skinRenderingEngine was sent. Views must handle
		// its absence.
		if (null != renderingEngineId) {
			request.setAttribute(BEAN_RENDERING_ENGINE, RenderingEngine
					.getRenderingEngine(renderingEngineId));
		}

		try {
			Preferences prefs = lsContext.getSession().getPreferences();
			String siteVpath = prefs.getPreviewSiteVPath(componentForm
					.getVpath());

			// An empty preference is treated the same as a missing one. The site then falls back
			// to the current site for the component vpath.
			if (null == siteVpath || siteVpath.equals("")) {
				siteVpath = businessSiteIfc.getCurrentSite(
						componentForm.getVpath()).getVPath();
			}
			componentForm.setSiteVpath(siteVpath);
		} catch (BusinessException e) {
			// Only error code 100 is swallowed, which leaves the form's siteVpath as bound. Every
			// other code is rethrown, and since the signature declares only IOException and
			// ServletException, BusinessException must be unchecked.
			if (e.getErrorCode() != BusinessErrors.NO_SITES_AVAILABLE) {
				throw e;
			}
		}

		return target;
	}

	@RequestMapping(value = "/selectCreateComponentForm")
	public String selectCreateComponentForm(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request) throws IOException, ServletException {
		String target = TARGET_SELECT_CREATE_FORM;

		// Set available rendering engines
		Map renderingEngine = RenderingEngine.getRenderingEngines();
		// Remove null from list of rendering engines
		renderingEngine.remove(null);

		request.setAttribute(BEAN_RENDERING_ENGINES, renderingEngine);

		return target;
	}

	/**
	 * This function loads the base component and stores its stylesheets in
	 * the request. On failure an error message is saved for the caller.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/loadComponent")
	public String loadComponent(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_LOAD_HIDDEN;
		HashMap<String, String> messages = new HashMap<String, String>();

		// do not allow loading if errors still there
		if (messages.isEmpty()) {
			try {
				LiveSiteContext lsContext = LiveSiteContext.getInstance(
						request, response);
				BusinessComponent businessComponentIfc = lsContext
						.getBusinessComponent();
				// getBaseComponent receives the whole form, and its return value is exposed as the
				// stylesheets bean.
				BeanList stylesheets = businessComponentIfc
						.getBaseComponent(componentForm);
				request.setAttribute(BEAN_STYLESHEETS, stylesheets);
			} catch (Exception e) {
				setStackTrace(request, e);
				mLogger
						.error(
								"An error occurred while loading a component for edit.",
								e);
				messages.put(ERROR_LOAD_COMPONENT, MESSAGE_RESOURCE_COMPONENT_ERROR_LOAD);
			}
		}
		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * Validates the component and, if valid, generates its preview page;
	 * otherwise the validation errors are stored in the request.
	 */
	@RequestMapping(value = "/preview")
	public String preview(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_EDIT_HIDDEN;
		HashMap<String, String> messages = new HashMap<String, String>();

		try {
			// pull in the request parameters to the form bean.
			componentForm.setForm(request.getParameterMap());
			// get the context.
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessComponent businessComponentIfc = lsContext
					.getBusinessComponent();

			// remember the preview site for an existing component.
			if (businessComponentIfc.componentExists(componentForm.getVpath())) {
				Preferences prefs = lsContext.getSession().getPreferences();
				prefs
						.setPreviewSiteVPath(componentForm.getVpath(),
								componentForm.getSiteVpath());
				lsContext.getBusinessPreferences().updatePreferences(prefs);
			}

			// Validate ComponentForm and Stylesheets
			BeanList validateErrors;

			// The FileDal is rooted at the area of the chosen preview site. Property and data
			// validation both resolve files against that area.
			FileDal file = new CsFileDal(VPathHelper.getInstance()
					.getAreaVPath(componentForm.getSiteVpath()), lsContext
					.getCSClient());
			// Validation is staged: properties, then data, then stylesheets. Each stage runs only
			// when the previous one returned an empty list, so at most one error list reaches the
			// view.
			validateErrors = businessComponentIfc.validateProperties(
					componentForm, file);
			if (0 == validateErrors.getLength()) {
				validateErrors = businessComponentIfc.validateData(
						componentForm, file);
				if (0 == validateErrors.getLength()) {
					validateErrors = businessComponentIfc
							.validateStylesheets(componentForm);
					// if no errors generate the preview, else send the error
					// messages
					if (0 == validateErrors.getLength()) {
						// reset the x-y to 0 when requested
						if (componentForm.getLoadTopLeft()) {
							// The coordinates are zeroed before the preview page is built, so the
							// preview renders at 0,0.
							componentForm.setTop((long) 0);
							componentForm.setLeft((long) 0);
						}
						// The temporary copy is deleted before a new preview page is generated
						// from the form.
						businessComponentIfc.deleteTempComponent(componentForm
								.getVpath());
						businessComponentIfc
								.getComponentPreviewPage(componentForm);

					} else {
						LOGGER
								.warn("Error while validating the XSL in PREVIEW ::"
										+ validateErrors.toString());
						// Both puts use the same key, so only the second one, the DOM detail key,
						// is kept in the map. The same applies to every paired put below.
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED);
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET);
						// Property-error entries are translated in place before being exposed as
						// validateErrors.
						request.setAttribute(BEAN_VALIDATE_ERRORS,
								loadValidationMessages(request, validateErrors));
					}
				} else {
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED);
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA);
					request.setAttribute(BEAN_VALIDATE_ERRORS,
							loadValidationMessages(request, validateErrors));
				}
			} else {
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED);
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES);
				request.setAttribute(BEAN_VALIDATE_ERRORS,
						loadValidationMessages(request, validateErrors));
			}
		} catch (BusinessException e) {
			setStackTrace(request, e);
			messages.put(ERROR_COMPONENT_EDIT,
					MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW);
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * This function validates and updates the component. Validation errors
	 * and failures are reported through the saved messages.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/update")
	public String update(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_EDIT_HIDDEN;
		HashMap<String, String> messages = new HashMap<String, String>();

		// Unlike preview, this call runs outside the try block, as do getInstance and the
		// CsFileDal construction below. Failures there propagate instead of becoming saved
		// messages.
		componentForm.setForm(request.getParameterMap());
		BeanList validateErrors = null;

		if (messages.isEmpty()) {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(
					request, response);
			BusinessComponent businessComponentIfc = lsContext
					.getBusinessComponent();
			FileDal file = new CsFileDal(VPathHelper.getInstance()
					.getAreaVPath(componentForm.getSiteVpath()), lsContext
					.getCSClient());
			try {
				validateErrors = businessComponentIfc.validateProperties(
						componentForm, file);
				if (0 != validateErrors.getLength()) {
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED);
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES);
					request.setAttribute(BEAN_VALIDATE_ERRORS,
							loadValidationMessages(request, validateErrors));
				} else {
					validateErrors = businessComponentIfc.validateData(
							componentForm, file);
					if (0 != validateErrors.getLength()) {
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE_FAILED);
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA);
						request.setAttribute(BEAN_VALIDATE_ERRORS,
								loadValidationMessages(request, validateErrors));
					} else {
						validateErrors = businessComponentIfc
								.validateStylesheets(componentForm);
						if (0 != validateErrors.getLength()) {
							LOGGER
									.warn("Error while validating the XSL in UPDATE ::"
											+ validateErrors.toString());
							messages
									.put(
											ERROR_COMPONENT_EDIT,
											MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED);
							messages
									.put(
											ERROR_COMPONENT_EDIT,
											MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET);
							request
									.setAttribute(BEAN_VALIDATE_ERRORS,
											loadValidationMessages(request,
													validateErrors));
						} else {
							// Preferences and workflow routing below run only after
							// updateComponent returns. A BusinessException from it skips them and
							// saves ERROR_UPDATE.
							businessComponentIfc
									.updateComponent(componentForm);
							// The temporary copy is removed only when the editor is about to
							// close. Otherwise the user keeps editing against it.
							if (componentForm.getCloseAfterUpdate()) {
								businessComponentIfc
										.deleteTempComponent(componentForm
												.getVpath());
							}

							// update the preferences.
							Preferences prefs = lsContext.getSession()
									.getPreferences();
							prefs.setPreviewSiteVPath(componentForm.getVpath(),
									componentForm.getSiteVpath());
							lsContext.getBusinessPreferences()
									.updatePreferences(prefs);

							// Submitting to workflow takes precedence. If both flags are set, the
							// temporary copy has already been deleted, but BEAN_CLOSE_EDITOR is
							// not set and the view becomes the workflow start.
							if (componentForm.getSubmitWorkflow()) {
								// The workflow target reads the component vpath from this request
								// attribute.
								request.setAttribute("vpath", componentForm
										.getVpath());
								// chain so that workflow page is loaded
								target = TARGET_SUBMIT_WORKFLOW;
							} else if (componentForm.getCloseAfterUpdate()) {
								request.setAttribute(BEAN_CLOSE_EDITOR, "true");
							}
						}
					}
				}
			} catch (BusinessException e) {
				setStackTrace(request, e);
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_UPDATE);
			}
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * This function validates and inserts a new component. Validation errors
	 * and failures are reported through the saved messages.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/create")
	public String create(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String target = TARGET_EDIT_HIDDEN;
		HashMap<String, String> messages = new HashMap<String, String>();
		componentForm.setForm(request.getParameterMap());

		try {
			LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
					response);
			BusinessComponent businessComponentIfc = lsContext
					.getBusinessComponent();

			FileDal file = new CsFileDal(VPathHelper.getInstance()
					.getAreaVPath(componentForm.getSiteVpath()), lsContext
					.getCSClient());
			BeanList validateErrors = businessComponentIfc.validateProperties(
					componentForm, file);
			if (0 == validateErrors.getLength()) {
				validateErrors = businessComponentIfc.validateData(
						componentForm, file);
				if (0 == validateErrors.getLength()) {
					validateErrors = businessComponentIfc
							.validateStylesheets(componentForm);
					if (0 == validateErrors.getLength()) {
						// BEAN_DONE is set only after insertComponent returns. Any exception from
						// it skips the flag.
						businessComponentIfc.insertComponent(componentForm);
						request.setAttribute(BEAN_DONE, "yes");
					} else {
						LOGGER
								.warn("Error while validating the XSL in CREATE ::"
										+ validateErrors.toString());
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_PREVIEW_FAILED);
						messages.put(ERROR_COMPONENT_EDIT,
								MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_STYLESHEET);
						request.setAttribute(BEAN_VALIDATE_ERRORS,
								loadValidationMessages(request, validateErrors));
					}
				} else {
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED);
					messages.put(ERROR_COMPONENT_EDIT,
							MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_DATA);
					request.setAttribute(BEAN_VALIDATE_ERRORS,
							loadValidationMessages(request, validateErrors));
				}
			} else {
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE_FAILED);
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_DOM_PROPERTIES);
				request.setAttribute(BEAN_VALIDATE_ERRORS,
						loadValidationMessages(request, validateErrors));
			}
		} catch (BusinessException e) {
			// 10: component already exists, 15: file locked
			if (BusinessErrors.DUPLICATE_RECORD == e.getErrorCode()) {
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_ERROR_DUPLICATE);
			} else if (15 == e
					.getErrorCode()) {
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_ERROR_LOCK);
			} else {
				setStackTrace(request, e);
				messages.put(ERROR_COMPONENT_EDIT,
						MESSAGE_RESOURCE_COMPONENT_ERROR_CREATE);
			}
		}

		if (!messages.isEmpty()) {
			saveMessages(request, messages);
		}

		return target;
	}

	/**
	 * This function uses the bean list input parameter and translates the
	 * PropertyError errors in it to the local language, replacing them in
	 * the bean list.
	 * 
	 * @param request servlet request object
	 * @param list input list containing PropertyError
	 * @return translated list.
	 */
	private BeanList loadValidationMessages(HttpServletRequest request,
			BeanList list) {
		int cnt;
		// Works on the list in place and returns the same instance. Only PropertyError entries are
		// replaced with localized strings; other entries and empty lists pass through unchanged.
		for (cnt = 0; cnt < list.size(); cnt++) {
			Object o = list.get(cnt);
			if (o instanceof PropertyError) {
				PropertyError pe = (PropertyError) o;
				// The resource key and params come from the error itself, so the message is
				// resolved for the current request.
				list.set(cnt, getMessage(request, pe.getResourceKey(), pe
						.getParams()));
			}
		}
		return list;
	}

	/**
	 * This function cancels the edit and removes the tempComponent.
	 * 
	 * @param componentForm the componentForm bean
	 * @param request the http request
	 * @param response the http response
	 * @return the view name the response goes to
	 * @exception IOException in case of IO exceptions
	 * @exception ServletException in case of servlet exceptions
	 */
	@RequestMapping(value = "/cancelEdit")
	public String cancelEdit(@ModelAttribute("componentForm") ComponentForm componentForm,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// No exception is caught here. A failed delete propagates, and the close-editor flag is
		// then never set.
		LiveSiteContext.getInstance(request, response)
				.getBusinessComponent()
				.deleteTempComponent(componentForm.getVpath());
		request.setAttribute(BEAN_CLOSE_EDITOR, "true");
		return TARGET_EDIT_HIDDEN;
	}
}
