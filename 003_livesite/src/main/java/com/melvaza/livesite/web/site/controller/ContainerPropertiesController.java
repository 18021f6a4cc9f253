/*
 * Loads and saves the container properties of one page component. containerForm passes the form to
 * BusinessComponentProperties and then adds view attributes: read-only state, layout flags,
 * cache-time choices and whether the vpath is in a test branch. saveContainer validates the
 * submitted form against the ValidationConstraints group and saves only when validation added no
 * message. It answers with JSON that holds either an error message or the page's undo/redo data
 * model. Both handlers take the Estudio flag from the form's externalApp and pass it to the
 * business layer.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.BasePropertiesController;
import com.melvaza.livesite.web.CacheTimeList;
import com.melvaza.livesite.web.site.form.ContainerPropertiesForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Handles presentation callbacks from the Container Properties Form. Validates the form input before calling the
 * Business Logic layer to retrieve or update Component Properties (i.e. the Properties associated with the Page
 * Component defined on the Page).
 */
@Controller
@RequestMapping(value = "/site/component")
public class ContainerPropertiesController extends BasePropertiesController
{

	/**
	 * Cache times
	 */
	private static final String BEAN_ALL_CACHE_TIMES = "allCacheTimes";
	/**
	 * Is test branch
	 */
	private static final String BEAN_IS_TEST_BRANCH = "isTestBranch";
	/**
	 * Has fixed layout
	 */
	private static final String BEAN_HAS_FIXED_LAYOUT = "hasFixedLayout";
	/**
	 * Has embedded grid layout
	 */
	private static final String BEAN_HAS_EMBEDDED_GRID_LAYOUT = "hasEmbeddedGridLayout";
	/**
	 * Method to retrieve the form
	 */
	protected static final String METHOD_CONTAINER_FORM = "containerForm";
	/**
	 * Method to save
	 */
	protected static final String METHOD_SAVE_CONTAINER = "saveContainer";
	/**
	 * Container properties target
	 */
	private static final String TARGET_FORM = "containerPropertiesForm";
	
	/**
	 * Key stored when saving throws; its text is also what the error JSON returns for any failure,
	 * validation included.
	 */
	private static final String MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE = "ComponentProperties.Container.Error.Save";
	/**
	 * Key stored under selectError when loading the container properties throws; the form view is
	 * still rendered.
	 */
	private static final String MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_SELECT = "ComponentProperties.Container.Error.Get";

	@RequestMapping(value = "/containerPropertiesForm")
	private String containerForm(@ModelAttribute("propertiesForm") ContainerPropertiesForm propertiesForm,
			HttpServletRequest request, HttpServletResponse response)
	{
		HashMap<String, String> messages = new HashMap<String, String>();
		ContainerPropertiesForm requestForm = (ContainerPropertiesForm) request.getAttribute("form");
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

		// Only the exact string "Estudio" sets the flag; null or any other value means false.
		boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());

		try
		{
			// The return value of getContainerProperties is not kept, so the form object passed in
			// is what the view receives.
			BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
			// CASE: Editing existing Container Properties
			propertiesIfc.getContainerProperties(propertiesForm, isEstudio);
			request.setAttribute("isTemplateComponent",
					Boolean.toString(propertiesIfc.getBelongsToPageTemplate(propertiesForm, isEstudio)));
		}
		catch (BusinessException e)
		{
			setStackTrace(request, e);
			messages.put("selectError", MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_SELECT);
		}

		// set the action for the form
		propertiesForm.setMethod(METHOD_SAVE_CONTAINER);
		// The page is read with the same Estudio flag. Read-only holds when the component's
		// container properties are locked or the user lacks the container edit permission for this
		// vpath.
		Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), isEstudio);
		// get the PageComponent of the Container
		PageComponent component = page.getComponent(propertiesForm.getID());
		// CASE: Checks user permissions
		boolean isReadOnly = component.isContainerPropertiesLocked()
				|| (lsContext.isPermitted("iw.cmd.livesite.component.container.edit",
						propertiesForm.getVpath()) == false);

		if (page.hasFixedLayout())
		{
			request.setAttribute(BEAN_HAS_FIXED_LAYOUT, "yes");
		}
		boolean hasEmbeddedGridLayout = page.hasEmbeddedGridLayout();
		if (hasEmbeddedGridLayout)
		{
			// The embedded-grid flag is stored as a Boolean object, while the fixed-layout flag is
			// the string yes; each is absent when its layout is not present.
			request.setAttribute(BEAN_HAS_EMBEDDED_GRID_LAYOUT, hasEmbeddedGridLayout);
		}
		request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
		request.setAttribute("componentName", component.getDisplayName());
		// Cache-time choices are built from the Spring message resources for the current locale.
		request.setAttribute(BEAN_ALL_CACHE_TIMES,
				CacheTimeList.getCacheTimes(getMessageResourcesSpring(), getLocale()));
		request.setAttribute(BEAN_IS_TEST_BRANCH,
				Boolean.toString(VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));
		if (!messages.isEmpty())
		{
			// CASE: Errors occurred
			saveMessages(request, messages);
		}
		return "/Component/Properties/ContainerPropertiesForm";
	}

	/**
	 * Validate and save the form contents. Perform any actions associated with a save click
	 * 
	 * @param propertiesForm
	 *            the propertiesForm
	 * @param request
	 *            the http request
	 * @param response
	 *            the http response
	 * @return the ajax response
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws ServletException
	 */
	@RequestMapping(value = "/saveContainer")
	public String saveContainer(@ModelAttribute("propertiesForm") ContainerPropertiesForm propertiesForm,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		HashMap<String, String> messages = new HashMap<String, String>();
		HashMap<String, Object[]> errorMessageArguments = new HashMap<String, Object[]>();
		response.setContentType("text/plain; charset=UTF-8");
		// form validations
		Set<ConstraintViolation<ContainerPropertiesForm>> violations = validator.validate(propertiesForm,
				ValidationConstraints.class);

		// The localized labels become the first argument of a validation message; the second is
		// the value attribute of the violated constraint.
		String width = getMessage(request, "ComponentProperties.Container.Width");
		String height = getMessage(request, "ComponentProperties.Container.Height");
		String top = getMessage(request, "ComponentProperties.Container.Top");
		String left = getMessage(request, "ComponentProperties.Container.Left");
		// Every violation is written under the key error_occured, so messages keep only the last
		// one iterated. The arguments keep those of the last violation on mWidth, mHeight, mTop or
		// mLeft. Example: an mWidth violation whose constraint value is 100 gives the arguments
		// {width label, 100}.
		for (ConstraintViolation<ContainerPropertiesForm> v : violations)
		{
			messages.put("error_occured", v.getMessage());
			// The first node of the property path names the field, here the form's member name
			// such as mWidth.
			if (v.getPropertyPath().iterator().next().getName().equals("mWidth"))
			{
				errorMessageArguments.put("error_occured",
						new Object[]
						{ width, v.getConstraintDescriptor().getAttributes().get("value") });
			}
			if (v.getPropertyPath().iterator().next().getName().equals("mHeight"))
			{
				errorMessageArguments.put("error_occured",
						new Object[]
						{ height, v.getConstraintDescriptor().getAttributes().get("value") });
			}
			if (v.getPropertyPath().iterator().next().getName().equals("mTop"))
			{
				errorMessageArguments.put("error_occured",
						new Object[]
						{ top, v.getConstraintDescriptor().getAttributes().get("value") });
			}
			if (v.getPropertyPath().iterator().next().getName().equals("mLeft"))
			{
				errorMessageArguments.put("error_occured",
						new Object[]
						{ left, v.getConstraintDescriptor().getAttributes().get("value") });
			}
		}
		if (!violations.isEmpty())
		{
			// Arguments are passed only when a violation concerned one of the four position or
			// size fields, so that message placeholders can be filled.
			if (errorMessageArguments.isEmpty() == true)
			{
				// CASE: Errors occurred
				saveMessages(request, messages);
			}
			else
			{
				saveMessages(request, messages, errorMessageArguments);
			}
		}

		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());

		/// Save the container properties
		if (messages.isEmpty())
		{
			// Saving runs only when validation added no message.
			try
			{
				// CASE: Update Container Properties.
				BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
				propertiesIfc.saveContainerProperties(propertiesForm, isEstudio);
			}
			catch (BusinessException e)
			{
				mLogger.error("An error occurred while saving container properties.", e);
				messages.put("updateError", MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE);
			}
		}

		// Any error, from validation or from saving, returns the generic save-error text as JSON
		// rather than the specific validation message.
		if (!messages.isEmpty())
		{
			// CASE: An Error occurred, return the Error JSON
			String msg = getMessage(request, MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE);
			return ajaxResponse(getErrorJson(msg, ""), response);
		}

		// CASE: No Errors occurred, return the redo/undo data model
		Map responseMap = new HashMap();
		// On success, the undo/redo data model for the form's vpath is returned under
		// undoRedoDataModel.
		responseMap.put("undoRedoDataModel",
				lsContext.getBusinessPage().getUndoRedoDataModel(propertiesForm.getVpath()));

		return ajaxResponse(JsonUtils.toJson(responseMap), response);
	}
}
