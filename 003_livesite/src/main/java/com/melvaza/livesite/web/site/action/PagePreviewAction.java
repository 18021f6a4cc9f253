/*
 * Struts action whose handlers build a preview URL through SeedDal and redirect the browser to it.
 * Five public handlers each pick a preview flavour: editing a page, a single component on a page,
 * a component, page or template in a fixed mode, or a page rendered with another template. They
 * differ mainly in how the Site is found: edit uses the form's separate site vpath, preview uses
 * getCurrentSite, and the others call getSite with the page vpath itself. After a redirect each
 * handler returns null. If anything throws, the exception text is logged, saved as a global
 * message, and the "error" forward is returned.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.PagePreviewForm;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class PagePreviewAction extends LivesiteAction
{
   private static final String TARGET_ERROR = "error";

   /**
    * Unlike the other handlers, this one loads the Page to take its vpath and resolves the site
    * from the form's own site vpath, then seeds in PAGE_TEMPLATE_EDIT_PREVIEW mode.
    */
   public ActionForward edit(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws Exception
   {
      ActionMessages messages = new ActionMessages();
      try
      {
         PagePreviewForm previewForm = (PagePreviewForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         ContextSet contextSet = ContextManager.getContextSetFromRequest(request);

         Page page = lsContext.getBusinessPage().getPage(previewForm.getVpath());
         String pageVPath = page.getVPath();
         Site site = lsContext.getBusinessSite().getSite(previewForm.getSiteVpath());

         String url = SeedDal.getInstance().seed(contextSet, site,pageVPath.toString(),
         		PreviewModes.PAGE_TEMPLATE_EDIT_PREVIEW);
         // sendRedirect writes the response itself, which is why the method ends by returning
         // null: in Struts, a null forward means no further view is rendered.
         response.sendRedirect(url);
      }
      catch (Exception e)
      {
         // Failures are logged and reported through the error forward.
         mLogger.error("Failed to build seed", e);
         // The false flag tells Struts to show e.toString() as literal text instead of treating it
         // as a resource key.
         messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.toString(), false));
      }

      // Messages are added only in the catch block, so a non-empty set always means the seed or
      // redirect failed.
      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
         return mapping.findForward(TARGET_ERROR);
      }

      return null;
   }
   
   /**
    * Redirects to a preview of one component on a page, identified by the form's component ID.
    */
   public ActionForward pageComponent(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response)
         throws Exception
   {
      ActionMessages messages = new ActionMessages();
      try
      {
         PagePreviewForm previewForm = (PagePreviewForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         ContextSet contextSet = ContextManager.getContextSetFromRequest(request);

         String pageVPath = previewForm.getVpath();
         // The site is resolved from the page vpath itself, since this form supplies no separate
         // site vpath.
         Site site = lsContext.getBusinessSite().getSite(pageVPath);

         String url = SeedDal.getInstance().seedPageComponentPreview(contextSet, site,pageVPath.toString(),
               		             previewForm.getComponentID());
         response.sendRedirect(url);
      }
      catch (Exception e)
      {
         mLogger.error("Failed to build seed", e);
         messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.toString(), false));
      }

      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
         return mapping.findForward(TARGET_ERROR);
      }

      return null;
   }
   

   /**
    * component, page and template differ only in the PreviewModes value passed to the shared
    * preview method.
    */
   public ActionForward component(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   throws Exception
   {
      return preview(mapping, form, request, response, PreviewModes.COMPONENT);
   }

   public ActionForward page(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   throws Exception
   {
      return preview(mapping, form, request, response, PreviewModes.PAGE);
   }

   public ActionForward template(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   throws Exception
   {
      return preview(mapping, form, request, response, PreviewModes.TEMPLATE);
   }

   private ActionForward preview(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, PreviewModes previewMode)
   throws Exception
   {
      ActionMessages messages = new ActionMessages();
      try
      {
         PagePreviewForm previewForm = (PagePreviewForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         ContextSet contextSet = ContextManager.getContextSetFromRequest(request);


         String pageVPath = previewForm.getVpath();
         // getCurrentSite is used here rather than the getSite lookup used by the other handlers.
         Site site = lsContext.getBusinessSite().getCurrentSite(pageVPath);

         String url = SeedDal.getInstance().seed(contextSet, site,pageVPath.toString(),previewMode);
         response.sendRedirect(url);
      }
      catch (Exception e)
      {
         mLogger.error("Failed to build seed", e);
         messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.toString(), false));
      }

      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
         return mapping.findForward(TARGET_ERROR);
      }

      return null;
   }

   /**
    * <p>Redirects to a preview of the page with the form's page template.</p>
    *
    */
   public ActionForward pageTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
   throws Exception
   {
      ActionMessages messages = new ActionMessages();
      try
      {
         PagePreviewForm previewForm = (PagePreviewForm)form;
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         ContextSet contextSet = ContextManager.getContextSetFromRequest(request);

         String pageVPath = previewForm.getVpath();
         Site site = lsContext.getBusinessSite().getSite(pageVPath);

         // The form's template vpath is passed with the page vpath, so the seed URL shows the page
         // laid out with that template.
         String url = SeedDal.getInstance().seedPageTemplatePreview(contextSet, site,pageVPath.toString(), previewForm.getPageTemplateVPath());
         response.sendRedirect(url);
      }
      catch (Exception e)
      {
         mLogger.error("Failed to build seed", e);
         messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(e.toString(), false));
      }

      if (!messages.isEmpty())
      {
         saveMessages(request, messages);
         return mapping.findForward(TARGET_ERROR);
      }

      return null;
   }
}
