/*
 * Serves the views of a component preview window: a frame shell, the rendered page that holds the
 * component, a container pane, an XML echo and a property-reload action. Each handler reads the
 * page or the user's session through LiveSiteContext, stores its results as request attributes
 * under the BEAN_ names and returns a view path from the TARGET_ constants. applyPropertyChanges
 * attaches fresh edit XML for either data or style properties and then delegates to component, so
 * it answers with the same component view plus one extra attribute. Caught business errors become
 * a message key saved on the request, and the view is still returned.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.controller.BaseController;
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
import com.melvaza.livesite.web.site.form.ComponentForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/component/preview")
public class ComponentPreviewController extends BaseController
{
	/**
	 * Webbean name of component
	 */
	private static final String BEAN_COMPONENT = "component";
	/**
	 * Webbean name of Component Frame Height
	 */
	private static final String BEAN_COMPONENT_FRAME_HEIGHT = "componentFrameHeight";
	/**
	 * Webbean name of Component Data Frame Width
	 */
	private static final String BEAN_COMPONENT_DATA_FRAME_WIDTH = "componentDataFrameWidth";
	/**
	 * Webbean name of Preview Site
	 */
	private static final String BEAN_PREVIEW_SITE = "previewSite";
	/**
	 * Webbean name of page HTML
	 */
	private static final String BEAN_PAGE_HTML = "pageHTML";
	/**
	 * Webbean name of no data properties
	 */
	private static final String BEAN_NO_DATA_PROPERTIES = "noDataProperties";
	/**
	 * Webbean name of No Style Properties
	 */
	private static final String BEAN_NO_STYLE_PROPERTIES = "noStyleProperties";
	/**
	 * Webbean name of new data properties
	 */
	private static final String BEAN_NEW_DATA_PROPERTIES = "newDataProperties";
	/**
	 * Webbean name of new style properties
	 */
	private static final String BEAN_NEW_STYLE_PROPERTIES = "newStyleProperties";
	/**
	 * Preview Frame target
	 */
	private static final String TARGET_PREVIEW_FRAME = "/Component/Preview/PreviewFrame";
	/**
	 * Container target
	 */
	private static final String TARGET_CONTAINER = "/Component/Preview/Container";
	/**
	 * Component target
	 */
	private static final String TARGET_COMPONENT = "/Component/Preview/Component";

	/**
	 * Message key stored under ERROR_APPLY_CHANGES whenever previewFrame or applyPropertyChanges
	 * catches a BusinessException.
	 */
	private static final String MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES = "Component.Preview.Error.ApplyChanges";

	private static final String MESSAGE_RESOURCE_PREVIEW_COMPONENT = "Component.Preview.Title";

	/**
	 * Its localized text replaces the #no_component_message# placeholder in the rendered page
	 * HTML.
	 */
	private static final String MESSAGE_NO_COMPONENTS_ON_PAGE = "PageEdit.PMC.NoComponentsOnPage";
	/**
	 * key for a forward parameter -- error message key
	 */
	private static final String ERROR_APPLY_CHANGES = "errorApplyChanges";
	/**
	 * Reload
	 */
	private static final String RELOAD = "reload";

	/**
	 * The site vpath is stored before the session is read, so that attribute is present even if
	 * reading preferences throws; after an error the frame view is still returned.
	 */
	@RequestMapping("/previewFrame")
	public String previewFrame(@ModelAttribute("componentForm") ComponentForm pComponentForm, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		// Filled only by the catch block; saveMessages is skipped while it stays empty.
		HashMap<String, String> messages = new HashMap<String, String>();
		try
		{
			request.setAttribute(BEAN_PREVIEW_SITE, pComponentForm.getSiteVpath());
			LiveSiteContext lContext = LiveSiteContext.getInstance(request, response);
			Session session = lContext.getSession();
			// Frame height and data-frame width come from the current user's session preferences.
			request.setAttribute(BEAN_COMPONENT_FRAME_HEIGHT, session.getPreferences().getComponentFrameHeight());
			request.setAttribute(BEAN_COMPONENT_DATA_FRAME_WIDTH, session.getPreferences().getComponentDataFrameWidth());
		}
		catch (BusinessException e)
		{
			setStackTrace(request, e);
			messages.put(ERROR_APPLY_CHANGES, MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES);
		}
		if (!messages.isEmpty())
		{
			saveMessages(request, messages);
		}
		return TARGET_PREVIEW_FRAME;
	}

	/**
	 * Writes the raw "xml" request parameter back as a text/xml body and returns null so no view
	 * is resolved; the Content-Security-Policy header disallows script execution in the echoed
	 * document.
	 */
	@RequestMapping("/xml")
	public String xml(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		String xml = request.getParameter("xml");
		response.setContentType("text/xml");
		response.setHeader("Content-Security-Policy", "script-src 'none'");
		response.getWriter().print(xml);
		return null;
	}

	@RequestMapping("/component")
	public String component(@ModelAttribute("componentForm") ComponentForm pComponentForm, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		String vPath = request.getParameter("vpath");
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		// The page is found by vpath and siteVpath, but the site is then resolved from the page's
		// own site vpath rather than from the request parameter.
		Page page = lsContext.getBusinessPage().getPage(vPath, request.getParameter("siteVpath"));
		Site site = lsContext.getBusinessSite().getSite(page.getSiteVPath());
		// A page titled T becomes "<preview label> -- T"; this changes the page object that is
		// rendered below.
		String title = getMessage(request, MESSAGE_RESOURCE_PREVIEW_COMPONENT) + " -- " + page.getProperties().getTitle();
		page.getProperties().setTitle(title);
		ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
		String url = SeedDal.getInstance().seedComponentPalette(contextSet, site, vPath);
		// The seeded palette URL is the base, and the request's ID plus ".preview" are appended,
		// so ID c12 yields url + "c12.preview".
		pComponentForm.setComponentUrl(url + request.getParameter("ID") + ".preview");
		// The freestyle layout is rendered to HTML, page tokens are resolved in a page-edit
		// context, and the #context# and #no_component_message# placeholders are replaced with the
		// servlet context path and the localized message.
		String pageHtml = page.transformFreestyleLayout(site, false, 10L, false);
		pageHtml = PageTokenFactory.renderUsingDefaultFactory(pageHtml, new PageEditRequestContext(site)).replaceAll("#context#", request.getContextPath())
				.replaceAll("#no_component_message#", getMessage(request, MESSAGE_NO_COMPONENTS_ON_PAGE));
		request.setAttribute(BEAN_PAGE_HTML, pageHtml);
		// Get the page component
		Iterator iter = page.getComponents().iterator();
		// Only the first component of the page is serialized to JSON; when the page has none, the
		// component attribute is left unset.
		if (iter.hasNext())
		{
			PageComponent pageComponent = (PageComponent) iter.next();
			request.setAttribute(BEAN_COMPONENT, JsonUtils.toJson(pageComponent, EditControllerJSONConfig.getPageComponentConfig()));
		}
		return TARGET_COMPONENT;
	}

	@RequestMapping("/container")
	public String container(@ModelAttribute("componentForm") ComponentForm pComponentForm, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		Page page = lsContext.getBusinessPage().getPage(request.getParameter("vpath"));
		// With a null or empty site vpath both flags are set without a component lookup, because
		// || short-circuits before getComponent is called.
		boolean noSiteInSession = page.getSiteVPath() == null || page.getSiteVPath().length() == 0;
		// Otherwise each flag is set only when the component with the request's ID lacks data or
		// style properties respectively; a flag that is not set means properties exist.
		if (noSiteInSession || !page.getComponent(request.getParameter("ID")).getData().hasProperties())
		{
			request.setAttribute(BEAN_NO_DATA_PROPERTIES, Constants.TRUE);
		}
		if (noSiteInSession || !page.getComponent(request.getParameter("ID")).getProperties().hasProperties())
		{
			request.setAttribute(BEAN_NO_STYLE_PROPERTIES, Constants.TRUE);
		}
		return TARGET_CONTAINER;
	}

	@RequestMapping("/applyPropertyChanges")
	public String applyPropertyChanges(@ModelAttribute("componentForm") ComponentForm pComponentForm, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{

		HashMap<String, String> messages = new HashMap<String, String>();
		LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
		Page page = lsContext.getBusinessPage().getPage(pComponentForm.getVpath(), pComponentForm.getSiteVpath());
		// Data is checked first, so if both the data and properties fields equal "reload", only
		// the data edit XML is loaded; any other values skip both branches.
		if (RELOAD.equals(pComponentForm.getData()))
		{
			try
			{
				request.setAttribute(BEAN_NEW_DATA_PROPERTIES, page.getComponent(pComponentForm.getID()).getData().getEditXML());
			}
			catch (BusinessException e)
			{
				setStackTrace(request, e);
				messages.put(ERROR_APPLY_CHANGES, MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES);
			}
		}
		else if (RELOAD.equals(pComponentForm.getProperties()))
		{
			try
			{
				request.setAttribute(BEAN_NEW_STYLE_PROPERTIES, page.getComponent(pComponentForm.getID()).getProperties().getEditXML());
			}
			catch (BusinessException e)
			{
				setStackTrace(request, e);
				messages.put(ERROR_APPLY_CHANGES, MESSAGE_RESOURCE_ERROR_APPLY_PROPERTY_CHANGES);
			}
		}
		if (!messages.isEmpty())
		{
			saveMessages(request, messages);
		}
		// Reuses component for the response, so the request must still carry vpath, siteVpath and
		// ID parameters, because component reads them from the request and not from the form.
		return component(pComponentForm, request, response);
	}
}
