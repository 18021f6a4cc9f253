package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFileStatus;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

public class CleanupWebTask extends BaseOptimostWebTask
{

   public void cleanup(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
   {
      // Requires an Ajax context whose response document already has a root element. Otherwise the
      // cast or the lookup fails before the try block.
      AjaxWebTaskContext ajaxContext = (AjaxWebTaskContext)context;
      Document doc = ajaxContext.getResponseDocument();
      Element root = doc.getRootElement();

      try {
         Collection<String> jsFiles = getJavascriptFiles(context);
         purgeJSFile(context, jsFiles);
         
         // Waits 2000 ms after purging. An interrupt is only logged, and Success is still added.
         try
         {
            // sleep for 2 seconds to ensure that the purge completes
            Thread.sleep(2000);
         }
         catch (InterruptedException ex)
         {
             mLogger.warn("interrupted...");
         }
         root.addElement(SUCCESS_ELEMENT);
      } catch (Exception e) {
         mLogger.error("Error when generating creatives", e);
         // Any error while reading the variable, looking up, reverting or deleting a file yields
         // an Error element instead of Success.
         root.addElement(ERROR_ELEMENT);
      }
   }
   
   /**
    * Purges the javascript files: files without predecessors are deleted,
    * the others are reverted to their first predecessor.
    * @param context the context
    * @param jsFiles the vpaths of the js files
    * @throws CSException throws exception if error finding or reverting the file
    */
    protected void purgeJSFile(WebTaskContext context, 
                                      Collection<String> jsFiles) 
   throws CSException
   {
      CSClient client = context.getClient();
      for (String path : jsFiles)
      {
         CSSimpleFile f = (CSSimpleFile)client.getRoot().lookupByVPath(
                     new CSVPath(path));
         CSFileStatus[] preds = f.getPredecessors();
         // A file with no predecessors has nothing to revert to and is deleted. Otherwise it is
         // reverted to preds[0].
         if (preds.length == 0)
            f.delete();
         else
            f.revert(preds[0].getFile());
      }      
   }   
}
