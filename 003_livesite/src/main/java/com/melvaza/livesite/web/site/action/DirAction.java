package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.DirForm;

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
 * Directory Actions
 */
public class DirAction extends LivesiteAction
{
   /**
    * <p>
    * Message key for general error. Key: ContentRule.Error.General
    * </p>
    */
   private static final String MESSAGE_RESOURCE_ERROR_GENERAL = "ContentRule.Error.General";
   
   /**
    * <p>
    * Action for creating a directory under parent directory. Parent Virtual Path and new directory name are 
    * exposed as {@link DirForm#getParentVpath() parentVpath property} and {@link DirForm#getNewDirName() newDirName property}
    * </p>
    */
   public ActionForward newDirectory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
   {
      DirForm newDirForm = (DirForm) form;
      ActionMessages messages = new ActionMessages();
      try
      {
         debugForm(form);
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         CSClient client = lsContext.getCSClient();
         
         String parentVpath = newDirForm.getParentVpath();
         String newDir = newDirForm.getNewDirName();
         // Rejected names raise an exception that the catch below turns into the general error
         // message, so the client always gets a JSON response, never a thrown exception.
         if (hasParentSegment(parentVpath) || !isSingleName(newDir))
         {
            throw new IllegalArgumentException("Invalid directory path or name");
         }
         // The parent path goes through NodeHelper.createDir before it is looked up and the child
         // is created under it.
         NodeHelper.createDir(client, new CSVPath(parentVpath));
         
         CSDir parentDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(parentVpath)));
         parentDir.createChildDirectory(newDir);
         
         return jsonResponse(request, response, messages);
      }
      catch (Exception e)
      {
         messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GENERAL));
         mLogger.error("Failed to get content rule data", e);
      }
      return jsonResponse(request, response, messages);
   }
   
   
   /**
    * <p>
    * Action for renaming an existing directory. Parent virtual path, new and old directory names are 
    * exposed as {@link DirForm#getParentVpath() parentVpath}, {@link DirForm#getNewDirName() newDirName} and {@link DirForm#getOldDirName() oldDirName} properties respectively
    * </p>
    */
   public ActionForward renameDirectory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException
   {
      DirForm dirForm = (DirForm) form;
      ActionMessages messages = new ActionMessages();
      try
      {
         debugForm(form);
         LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
         CSClient client = lsContext.getCSClient();
         
         String parentVpath = dirForm.getParentVpath();
         String newDir = dirForm.getNewDirName();
         String oldDir = dirForm.getOldDirName();
         // Both names must be single path segments. This keeps the rename inside the given parent:
         // for example, "a/b" or ".." as an old or new name is refused.
         if (hasParentSegment(parentVpath) || !isSingleName(newDir) || !isSingleName(oldDir))
         {
            throw new IllegalArgumentException("Invalid directory path or name");
         }
         CSDir currentDir = NodeHelper.getDir(client.getRoot().lookupByVPath(new CSVPath(parentVpath+"/"+oldDir)));
         currentDir.rename(newDir, false);
         
         return jsonResponse(request, response, messages);
      }
      catch (Exception e)
      {
         messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_GENERAL));
         mLogger.error("Failed to get content rule data", e);
      }
      return jsonResponse(request, response, messages);
   }

   /**
    * Returns true if the given name is a single directory name without separators or relative references.
    */
   private static boolean isSingleName(String name)
   {
      // Rejects null, empty, "." and "..", and any name containing a forward or backward slash. A
      // name such as "a.b" is accepted.
      return name != null && name.length() > 0 && !".".equals(name) && !"..".equals(name)
               && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
   }

   /**
    * Returns true if the given virtual path contains a ".." segment.
    */
   private static boolean hasParentSegment(String vpath)
   {
      // A null path counts as having no ".." segment, so null is not rejected by this check.
      if (vpath == null)
      {
         return false;
      }
      // This splits on both slash kinds. For example, "a\..\b" gives the segments a, .., b and is
      // reported, while "a/..b" is not reported.
      String[] segments = vpath.split("[/\\\\]");
      for (int i = 0; i < segments.length; i++)
      {
         if ("..".equals(segments[i]))
         {
            return true;
         }
      }
      return false;
   }
}
