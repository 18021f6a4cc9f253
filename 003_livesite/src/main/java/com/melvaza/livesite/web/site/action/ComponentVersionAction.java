package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessComponent;
import com.melvaza.livesite.business.BusinessComponentUpdater;
import com.melvaza.livesite.business.BusinessErrors;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.web.BasePropertiesAction;
import com.melvaza.livesite.web.site.form.ComponentVersionForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Displays the Component Version form which allows a user to reset a component to 
 * the latest version of a component.
 * </br>
 * Fills the ComponentVersionForm and updates the version of a component.
 * 
 */
public class ComponentVersionAction extends BasePropertiesAction
{
    private static final String BEAN_NEW_VERSION_AVAILABLE = "newVersionAvailable";
    private static final String BEAN_BASE_COMPONENT_MOVED = "baseComponentMoved";
    private static final String BEAN_PAGE_VERSION_VPATH = "pageVersionVPath";
    private static final String BEAN_IS_TEMPLATE = "isTemplate";
    private static final String METHOD_SYNCHRONIZE_COMPONENT = "synchronizeComponent";
    private static final String TARGET_VERSION_FORM = "versionForm";
    private static final String TARGET_DELETED_COMPONENT = "deletedComponent";
    public static final int ACTION_UPDATE = 0;
    public static final int ACTION_OVERWRITE = 1;
    // error message resources
    private static final String MESSAGE_RESOURCE_UPDATE_SUCCESS = "ComponentProperties.Version.Success";
    private static final String MESSAGE_RESOURCE_UPDATE_ERROR = "ComponentProperties.Version.Error.Save";
    private static final String MESSAGE_RESOURCE_SELECT_ERROR = "ComponentProperties.Version.Error.Get";
    private static final String MESSAGE_RESOURCE_INVALID_VPATH = "ComponentProperties.Version.Error.Vpath";

    public ActionForward versionForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        return versionForm(
            mapping, 
            form, 
            request, 
            response, 
            new ActionMessages());
    }

    /**
     * The Component Version form allows a user to check if an component has a newer version available and update the component.
     * </br>
     * Retrieves the component and checks if the base component exists and if it doesn't checks if it moved. If the component
     * exists in either place, the base component is retrieved and its version and vpath are passed to the form.
     * </br>
     * Retrieves the vpath of the version of the base component that corresponds to the currently running version of the component.
     * If the component has been moved or the run version is less than the base component version add a request attribute displaying that there is a new version available.
     * Updates the page, component version, and base component version properties (so that they can be set in the form bean).
     * Catches if the vpath is invalid or an error occurs during component retrieval. 
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @param messages
     * @return
     * @throws IOException
     * @throws ServletException
     */
    private ActionForward versionForm(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMessages messages) throws IOException, ServletException
    {
        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        ComponentVersionForm versionForm = (ComponentVersionForm) form;
        Page page = lsContext.getBusinessPage().getPage(versionForm.getVpath());
        PageComponent pageComponent = page.getComponent(versionForm.getID());
        try
        {
            BusinessComponent businessComponentIfc = lsContext.getBusinessComponent();
            request.setAttribute("isReadOnly", Boolean.toString(page.isTemplateComponent(versionForm.getID())));
            request.setAttribute(BEAN_IS_TEMPLATE, Boolean.toString(page.getIsTemplate()));
            long baseComponentVersion = 0;

            /* Component exists */
            boolean componentExists = businessComponentIfc.componentExists(pageComponent.getVPath());
            /* If component doesn't exist check if it has been moved */
            boolean componentMoved = !componentExists && businessComponentIfc.componentMoved(pageComponent.getVPath());
            /* If component exists or was moved*/
            if ((componentExists) || (componentMoved))
            {
                String baseComponentVPath = pageComponent.getVPath();
                BaseComponent baseComponent;
                /* If the component was moved get the new base component vpath */
                if (componentMoved)
                {
                    request.setAttribute(BEAN_BASE_COMPONENT_MOVED, "true");
                    baseComponentVPath = businessComponentIfc.getMovedComponentVPath(baseComponentVPath);
                    baseComponent = businessComponentIfc.getBaseComponent(baseComponentVPath);
                }
                /* Otherwise get the base component for the page component's vpath */
                else
                {
                    baseComponent = businessComponentIfc.getBaseComponentFromPage(baseComponentVPath);
                }
                baseComponentVersion = baseComponent.getVersion();
                versionForm.setComponentVPath(baseComponent.getVPath());
            }
            /* Get vpath to version of base component that corresponds to run version */
            String pageVersionVPath = businessComponentIfc.getComponentVersionVPath(
                pageComponent.getVPath(),
                pageComponent.getVersion());
            if (pageVersionVPath != null)
            {
                request.setAttribute(BEAN_PAGE_VERSION_VPATH, pageVersionVPath);
            }
            /* There is a new version available if the component was moved or the component version is older */
            if ((componentMoved) || (pageComponent.getVersion() < baseComponentVersion))
            {
                request.setAttribute(BEAN_NEW_VERSION_AVAILABLE, "true");
            }
            request.setAttribute("isTemplateComponent", Boolean.toString(page.isTemplateComponent(versionForm.getID())));
            versionForm.setPageComponentVersion(pageComponent.getVersion());
            versionForm.setBaseComponentVersion(baseComponentVersion);
        }
        catch (BusinessException e)
        {
            // error code of an invalid component vpath
            if (e.getErrorCode() == BusinessErrors.INVALID_VPATH)
            {
                messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_INVALID_VPATH));
            }
            else
            {
                messages.add("selectError", new ActionMessage(MESSAGE_RESOURCE_SELECT_ERROR));
            }
            setStackTrace(request, e);
        }
        /* Report any errors we have discovered back to the original form */
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }

        
        versionForm.setMethod(METHOD_SYNCHRONIZE_COMPONENT);
        request.setAttribute("componentName", pageComponent.getDisplayName());
        
        return mapping.findForward(TARGET_VERSION_FORM);
    }

    /**
     * If there are no errors with the ComponentVersionForm, and the user indicated that the change is to be made
     * update the component version. If the component was deleted forward the user to a page indicating this.
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward synchronizeComponent(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        /* Validate form */
        ComponentVersionForm versionForm = (ComponentVersionForm) form;
        ActionMessages messages = versionForm.doValidate(mapping, request);

        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        if (messages.isEmpty())
        {
            try
            {
                BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
                mLogger.debug("versionForm.getAction():  " + versionForm.getAction());
                bizUpdater.updatePageComponent(versionForm.getVpath(), versionForm.getID(), (versionForm.getAction() == ACTION_OVERWRITE));

                /* Check if component was deleted when trying to update */
                Page p = lsContext.getBusinessPage().getPage(versionForm.getVpath());
                if (!p.containsComponentID(versionForm.getID()))
                {
                    return mapping.findForward(TARGET_DELETED_COMPONENT);
                }
            }
            catch (BusinessException e)
            {
                setStackTrace(request, e);
                messages.add("updateFormError", new ActionMessage(MESSAGE_RESOURCE_UPDATE_ERROR));
            }
        }
        if (messages.isEmpty())
        {
            request.setAttribute("ReloadChildWindows", "yes");
            request.setAttribute("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_UPDATE_SUCCESS));
            /* If the CloseAfterUpdate boolean value is true, close the window */
            if (versionForm.getCloseAfterUpdate())
            {
                request.setAttribute("closeWindow", "true");
            }
        }
        return versionForm(mapping, form, request, response, messages);

    }

    public ActionForward synchronizeComponentsAndTemplates(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        String ajaxResult = null;
        response.setContentType("text/xml; charset=UTF-8");
        ComponentVersionForm versionForm = (ComponentVersionForm) form;

        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            BusinessComponentUpdater bizUpdater = lsContext.getBusinessComponentUpdater();
            mLogger.debug("versionForm.getAction():  " + versionForm.getAction());
            bizUpdater.updatePageComponents(
                versionForm.getVpath(),
                versionForm.getComponentIds(),
                (versionForm.getAction() == ACTION_OVERWRITE));
                
            bizUpdater.updatePageTemplates(
                versionForm.getVpath(),
                versionForm.getTemplateIds(),
                (versionForm.getAction() == ACTION_OVERWRITE));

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
