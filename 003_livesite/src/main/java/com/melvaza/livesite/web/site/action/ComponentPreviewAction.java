package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageEditRequestContext;
import com.melvaza.livesite.runtime.page.PageTokenFactory;
import com.melvaza.livesite.servlet.Session;
import com.melvaza.livesite.system.Constants;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

/**
 * Handles loading the component preview frames. The
 * {@link #frame(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)}
 * method sets up the preview frame, and the
 * {@link #component(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)} 
 * method renders the current component for preview.
 * The {@link #applyPropertyChanges(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)} 
 * method reloads the edited data or style XML before the component is rendered again.
 */
public class ComponentPreviewAction extends LivesiteAction
{
    private static final String BEAN_COMPONENT = "component";
    private static final String BEAN_COMPONENT_FRAME_HEIGHT = "componentFrameHeight";
    private static final String BEAN_COMPONENT_DATA_FRAME_WIDTH = "componentDataFrameWidth";
    private static final String BEAN_PREVIEW_SITE = "previewSite";
    private static final String BEAN_PAGE_HTML = "pageHTML";
    private static final String BEAN_NO_DATA_PROPERTIES = "noDataProperties";
    private static final String BEAN_NO_STYLE_PROPERTIES = "noStyleProperties";
    private static final String BEAN_NEW_DATA_PROPERTIES = "newDataProperties";
    private static final String BEAN_NEW_STYLE_PROPERTIES = "newStyleProperties";
    // forwards
    private static final String TARGET_PREVIEW_FRAME = "previewFrame";
    private static final String TARGET_CONTAINER = "container";
    private static final String TARGET_COMPONENT = "component";
    // message resources constants
    private static final String MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES = "Component.Preview.Error.ApplyChanges";
    private static final String MESSAGE_RESOURCE_PREVIEW_COMPONENT = "Component.Preview.Title";
    private static final String MESSAGE_NO_COMPONENTS_ON_PAGE = "PageEdit.PMC.NoComponentsOnPage";
    // other constants
    private static final String ERROR_APPLY_CHANGES = "errorApplyChanges";

    /**
     * Sets the preview site and the user's component frame size preferences, then forwards
     * to the preview frame.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward frame(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        ActionMessages messages = new ActionMessages();
        try
        {
            ComponentForm componentForm = (ComponentForm) form;
            request.setAttribute(BEAN_PREVIEW_SITE, componentForm.getSiteVpath());
            LiveSiteContext lContext = LiveSiteContext.getInstance(request, response);
            Session s = lContext.getSession();
            request.setAttribute(BEAN_COMPONENT_FRAME_HEIGHT, s.getPreferences().getComponentFrameHeight());
            request.setAttribute(BEAN_COMPONENT_DATA_FRAME_WIDTH, s.getPreferences().getComponentDataFrameWidth());
        }
        catch (BusinessException e)
        {
            setStackTrace(request, e);
            messages.add(ERROR_APPLY_CHANGES, new ActionMessage(MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES));
        }
        // Report any errors we have discovered back to the hosting JSP
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        return mapping.findForward(TARGET_PREVIEW_FRAME);
    }

    public ActionForward xml(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        String xml = request.getParameter("xml");
        response.setContentType("text/xml");
        response.setHeader("Content-Security-Policy", "script-src 'none'");
        response.getWriter().print(xml);
        return null;
    }

    /**
     * Renders the page for the component preview and sets the JSON of the first
     * page component as a request attribute.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward component(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm) form;
        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        Page page = lsContext.getBusinessPage().getPage(componentForm.getVpath(), componentForm.getSiteVpath());
        Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());

        String title = getMessage(request, MESSAGE_RESOURCE_PREVIEW_COMPONENT) + " -- " + page.getProperties().getTitle();
        page.getProperties().setTitle(title);

        ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
        String url = SeedDal.getInstance().seedComponentPalette(
            contextSet,
            site,
            componentForm.getVpath());

        componentForm.setComponentUrl(url + componentForm.getID() + ".preview");
        String pageHtml = page.transformFreestyleLayout(site, false, 10L, false);
        pageHtml = PageTokenFactory.renderUsingDefaultFactory(pageHtml, new PageEditRequestContext(site)).
            replaceAll("#context#", request.getContextPath()).
            replaceAll("#no_component_message#", getMessage(request, MESSAGE_NO_COMPONENTS_ON_PAGE));
        request.setAttribute(BEAN_PAGE_HTML, pageHtml);
        Iterator iter = page.getComponents().iterator();
        if (iter.hasNext())
        {
            PageComponent pageComponent = (PageComponent) iter.next();
            request.setAttribute(BEAN_COMPONENT, JsonUtils.toJson(pageComponent,
                EditActionJSONConfig.getPageComponentConfig()));
        }
        return mapping.findForward(TARGET_COMPONENT);
    }

    /**
     * Loads the Container tab for properties. If any 
     * of the style or data property windows have no properties, they are notified.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward container(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm) form;
        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        Page page = lsContext.getBusinessPage().getPage(componentForm.getVpath());

        boolean noSiteInSession = (page.getSiteVPath() == null) || page.getSiteVPath().length() == 0;

        if (noSiteInSession || !page.getComponent(componentForm.getID()).getData().hasProperties())
        {
            request.setAttribute(BEAN_NO_DATA_PROPERTIES, Constants.TRUE);
        }
        if (noSiteInSession || !page.getComponent(componentForm.getID()).getProperties().hasProperties())
        {
            request.setAttribute(BEAN_NO_STYLE_PROPERTIES, Constants.TRUE);
        }
        return mapping.findForward(TARGET_CONTAINER);
    }

    /**
     * Handles applying any data or style changes from the properties tabs.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward applyPropertyChanges(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException
    {
        ComponentForm componentForm = (ComponentForm) form;
        ActionMessages messages = new ActionMessages();

        // Get the current Context state 
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
        Page page = lsContext.getBusinessPage().getPage(componentForm.getVpath(), componentForm.getSiteVpath());

        if ("reload".equals(componentForm.getData()))
        {
            try
            {
                request.setAttribute(BEAN_NEW_DATA_PROPERTIES, page.getComponent(componentForm.getID()).getData().getEditXML());
            }
            catch (BusinessException e)
            {
                setStackTrace(request, e);
                messages.add(ERROR_APPLY_CHANGES, new ActionMessage(MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES));
            }
        }
        else if ("reload".equals(componentForm.getProperties()))
        {
            try
            {
                request.setAttribute(BEAN_NEW_STYLE_PROPERTIES, page.getComponent(componentForm.getID()).getProperties().getEditXML());
            }
            catch (BusinessException e)
            {
                setStackTrace(request, e);
                messages.add(ERROR_APPLY_CHANGES, new ActionMessage(MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES));
            }
        }
        // Report any errors we have discovered back to the hosting JSP
        if (!messages.isEmpty())
        {
            saveMessages(request, messages);
        }
        return component(mapping, form, request, response);
    }
}
