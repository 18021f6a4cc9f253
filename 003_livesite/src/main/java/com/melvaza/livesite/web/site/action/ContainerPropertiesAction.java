package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponentProperties;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.spring.MessageResourcesHelper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.BasePropertiesAction;
import com.melvaza.livesite.web.CacheTimeList;
import com.melvaza.livesite.web.site.form.ContainerPropertiesForm;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ContainerPropertiesAction extends BasePropertiesAction
{
    private static final String BEAN_ALL_CACHE_TIMES = "allCacheTimes";
    private static final String BEAN_IS_TEST_BRANCH = "isTestBranch";
    private static final String BEAN_HAS_FIXED_LAYOUT = "hasFixedLayout";
    protected static final String METHOD_CONTAINER_FORM = "containerForm";
    protected static final String METHOD_SAVE_CONTAINER = "saveContainer";
    private static final String TARGET_FORM = "containerPropertiesForm";
    // message resources
    private static final String MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE =
        "ComponentProperties.Container.Error.Save";
    private static final String MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_SELECT =
        "ComponentProperties.Container.Error.Get";

    
    public ActionForward containerForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();

        ContainerPropertiesForm propertiesForm = (ContainerPropertiesForm) form;
        propertiesForm.setComponentID(propertiesForm.getID());

        return containerForm(mapping, form, request, response, messages);
    }
    
    /**
     * Populates the ContainerPropertiesForm object with the transient values of the properties of the Container.
     * </br>
     * Takes the ContainerPropertiesForm and pulls out all relevant information to populate the ContainerPropertiesForm object. Checks
     * if the properties are locked or not permitted to be edited and if the component belongs to the page template; sets the attributes accordingly. 
     * Catches if an error occurs during the retrieval of the properties.
     * </br>
     * Forwards to the container properties form. 
     * 	 
	 * @param mapping
	 * 
	 * @param form
	 * 
	 * @param request
	 * 
	 * @param response
	 * 
	 * @param messages
	 * 
	 * @return
	 * 
	 * @throws IOException
	 * 
	 * @throws ServletException
	 * 
	 */
    private ActionForward containerForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages) throws IOException, ServletException
    {
        ContainerPropertiesForm propertiesForm = (ContainerPropertiesForm) form;

        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        final boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());
        try
        {
            BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
            propertiesIfc.getContainerProperties(propertiesForm, isEstudio);
            request.setAttribute(
                "isTemplateComponent",
                Boolean.toString(propertiesIfc.getBelongsToPageTemplate(propertiesForm, isEstudio)));
            
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add(
                "selectError",
                new ActionMessage(MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_SELECT));
        }
        propertiesForm.setMethod(METHOD_SAVE_CONTAINER);
        Page page = lsContext.getBusinessPage().getPage(propertiesForm.getVpath(), isEstudio);
        PageComponent component = page.getComponent(propertiesForm.getComponentID());
        boolean isReadOnly =
            component.isContainerPropertiesLocked()
                || !lsContext.isPermitted(
                    "iw.cmd.livesite.component.container.edit",
                    propertiesForm.getVpath());
        if (page.hasFixedLayout())
        {
            request.setAttribute(BEAN_HAS_FIXED_LAYOUT, "yes");
        }
        request.setAttribute("isReadOnly", Boolean.toString(isReadOnly));
        request.setAttribute("componentName", component.getDisplayName());
        request.setAttribute(BEAN_ALL_CACHE_TIMES, CacheTimeList.getCacheTimes(MessageResourcesHelper.getMessageResources(), getLocale(request)));
        request.setAttribute(BEAN_IS_TEST_BRANCH, Boolean.toString(VPathHelper.getInstance().isInTestBranch(propertiesForm.getVpath())));  
        
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        return mapping.findForward(TARGET_FORM);
    }

    /**
     * Performs server side validation on the ContainerPropertiesForm object and if there are no errors the properties
     * are written to the page. Catches if an error occurs while updating the properties.
     * </br>
     * If there are no errors: writes the properties to the page.
     * </br>
     * If there are any errors, an error JSON response is returned.
     * </br>
     * Otherwise the UndoRedoDataModel, which contains the list of undoable / redoable steps, is returned in a JSON response.
     * 
	 * @param mapping
	 * 
	 * @param form
	 * 
	 * @param request
	 * 
	 * @param response
	 * 
	 * @return
	 * 
	 * @throws IOException
	 * 
	 * @throws ServletException
	 * 
	 */
    public ActionForward saveContainer(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        response.setContentType("text/plain; charset=UTF-8");
        ContainerPropertiesForm propertiesForm = (ContainerPropertiesForm) form;
        ActionMessages messages = propertiesForm.doValidate(mapping, request);

        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        final boolean isEstudio = "Estudio".equals(propertiesForm.getExternalApp());
        if (messages.isEmpty())
        {
            try
            {
                BusinessComponentProperties propertiesIfc = lsContext.getBusinessComponentProperties();
                propertiesIfc.saveContainerProperties(propertiesForm, isEstudio);
            }
            catch (BusinessException e)
            {
                mLogger.error("An error occurred while saving container properties.", e);
                messages.add(
                    "updateError",
                    new ActionMessage(MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE));
            }
        }

        /* Report any errors we have discovered back to the caller */

        if (!messages.isEmpty())
        {
            String msg = getMessage(request, MESSAGE_RESOURCE_CONTAINER_PROPERTIES_ERROR_UPDATE);
            return ajaxResponse(getErrorJson(msg, ""), response);
        }
        Map responseMap = new HashMap();
        responseMap.put(
            "undoRedoDataModel",
            lsContext.getBusinessPage().getUndoRedoDataModel(propertiesForm.getVpath()));
        return ajaxResponse(JsonUtils.toJson(responseMap), response);
    }
}
