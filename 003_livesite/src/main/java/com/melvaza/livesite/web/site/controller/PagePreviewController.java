/*
 * Turns preview requests for pages, templates and components into browser redirects to a seeded
 * preview URL. Each handler resolves a site, builds a URL through SeedDal for a given preview mode
 * and calls sendRedirect. The component, page and template handlers share the private preview
 * method and differ only in the mode they pass. An exception is logged and becomes a single error
 * message shown on the message page instead of a redirect.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.PagePreviewForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/site/page/preview")
public class PagePreviewController extends LivesiteController
{
    /**
     * This is used as the key in the messages map, not as a view name, and its value is the
     * PageEdit.Error.General resource key.
     */
    private static final String TARGET_ERROR = "error";

    /**
     * This is the preview from the editor. Unlike the other handlers, it loads the Page and takes
     * the site from a separate siteVpath field, then seeds in PAGE_TEMPLATE_EDIT_PREVIEW mode.
     */
    @RequestMapping("/edit")
    public String edit(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final Map<String, String> messages = new HashMap<String, String>();
        try
        {
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            // The vpath passed to SeedDal is the one the loaded Page reports, not the raw form
            // value.
            final Page page = lsContext.getBusinessPage().getPage(previewForm.getVpath());
            final String pageVPath = page.getVPath();
            final Site site = lsContext.getBusinessSite().getSite(previewForm.getSiteVpath());
            final String url = SeedDal.getInstance().seed(contextSet, site, pageVPath.toString(), PreviewModes.PAGE_TEMPLATE_EDIT_PREVIEW);
            response.sendRedirect(url);
        }
        catch(Exception e)
        {
            // No redirect is sent on failure; the error is reported as a message.
            mLogger.error("Failed to build seed", e);
            // The value is a resource key, and each catch in this class stores the same key under
            // error.
            messages.put(TARGET_ERROR, "PageEdit.Error.General");
        }
        // The map is filled only in the catch, so it is empty exactly when sendRedirect returned
        // normally. In that case null is returned; otherwise the saved messages are shown on the
        // message page.
        if(!messages.isEmpty())
        {
            saveMessages(request, messages);
            return "/ccpro/common/show_msg_and_donepage";
        }
        return null;
    }

    /**
     * Previews one component on a page: the site is looked up from the page vpath itself, and the
     * component id from the form tells SeedDal which component to seed.
     */
    @RequestMapping("/pageComponent")
    public String pageComponent(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final Map<String, String> messages = new HashMap<String, String>();
        try
        {
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            final ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            final String pageVPath = previewForm.getVpath();
            final Site site = lsContext.getBusinessSite().getSite(pageVPath);
            String url = SeedDal.getInstance().seedPageComponentPreview(contextSet, site,
                    pageVPath,
                    previewForm.getComponentID());
            response.sendRedirect(url);
        }
        catch(Exception e)
        {
            mLogger.error("Failed to build seed", e);
            messages.put(TARGET_ERROR, "PageEdit.Error.General");
        }
        if(!messages.isEmpty())
        {
            saveMessages(request, messages);
            return "/ccpro/common/show_msg_and_donepage";
        }
        return null;
    }

    /**
     * The component, page and template handlers each delegate to preview with their own
     * PreviewModes value.
     */
    @RequestMapping("/component")
    public String component(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return preview(previewForm, request, response, PreviewModes.COMPONENT);
    }

    @RequestMapping("/page")
    public String page(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return preview(previewForm, request, response, PreviewModes.PAGE);
    }

    @RequestMapping("/template")
    public String template(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        return preview(previewForm, request, response, PreviewModes.TEMPLATE);
    }

    /**
     * This method is shared by the component, page and template handlers; it is private, so within
     * this class only those handlers call it with a mode.
     */
    @RequestMapping("/preview")
    private String preview(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response, PreviewModes previewMode) throws Exception
    {
        final Map<String, String> messages = new HashMap<String, String>();
        try
        {
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            final ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            final String pageVPath = previewForm.getVpath();
            // This calls getCurrentSite, whereas the other handlers call getSite.
            final Site site = lsContext.getBusinessSite().getCurrentSite(pageVPath);
            // pageVPath is already a String, and the same vpath serves for both the site lookup
            // and the seed.
            String url = SeedDal.getInstance().seed(contextSet, site, pageVPath.toString(), previewMode);
            response.sendRedirect(url);
        }
        catch(Exception e)
        {
            mLogger.error("Failed to build seed", e);
            messages.put(TARGET_ERROR, "PageEdit.Error.General");
        }
        if(!messages.isEmpty())
        {
            saveMessages(request, messages);
            return "/ccpro/common/show_msg_and_donepage";
        }
        return null;
    }

    /**
     * Previews a page with a chosen page template: the page vpath resolves the site, and
     * getPageTemplateVPath names the template handed to seedPageTemplatePreview.
     */
    @RequestMapping("/pageTemplate")
    public String pageTemplate(@ModelAttribute("previewForm") PagePreviewForm previewForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        final Map<String, String> messages = new HashMap<String, String>();
        try
        {
            final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            final ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            final String pageVPath = previewForm.getVpath();
            final Site site = lsContext.getBusinessSite().getSite(pageVPath);
            final String url = SeedDal.getInstance().seedPageTemplatePreview(contextSet, site, pageVPath, previewForm.getPageTemplateVPath());
            response.sendRedirect(url);
        }
        catch(Exception e)
        {
            mLogger.error("Failed to build seed", e);
            messages.put(TARGET_ERROR, "PageEdit.Error.General");
        }
        if(!messages.isEmpty())
        {
            saveMessages(request, messages);
            return "/ccpro/common/show_msg_and_donepage";
        }
        // This is reached after a successful redirect, as in the other handlers.
        return null;
    }
}
