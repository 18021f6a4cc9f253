package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.AsynchTaskForm;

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
 * This class contains the methods to handle user requests based on user input,
 * and will route them to the appropriate business object for interation with
 * the CS store. This class belongs to the web layer.
 */
@SuppressWarnings("deprecation")
public class AsynchTaskAction extends LivesiteAction
{

   /**
    * Bean name for determining the status
    */
   private static final String BEAN_STATUS = "taskStatus";

   /**
    * Resource key to handle an error getting the task status
    */
   private final static String MESSAGE_RESOURCE_STATUS_FAIL = "Error.System.Task";

   /**
    * Returns status information on the task for the specified id as a JSON
    * response
    * 
    * @param aMapping
    *           ActionMapping
    * @param aForm
    *           ActionForm
    * @param aRequest
    *           HttpServletRequest
    * @param aResponse
    *           HttpServletResponse
    * @throws IOException
    * @throws ServletException
    * @return ActionForward
    */
   public ActionForward status(final ActionMapping aMapping,
      final ActionForm aForm, final HttpServletRequest aRequest,
      final HttpServletResponse aResponse) throws IOException, ServletException
   {
      final AsynchTaskForm asynchTaskForm = (AsynchTaskForm) aForm;
      ActionMessages messages = new ActionMessages();
      try
      {
         debugForm(aForm);
         final LiveSiteContext lsContext = LiveSiteContext.getInstance(aRequest,
            aResponse);
         final DefaultTaskStatus status =  lsContext.getBusinessTask().getTaskStatus(asynchTaskForm.getId());
         if (status == null)
         {
            messages.add("insertError",new ActionMessage(MESSAGE_RESOURCE_STATUS_FAIL));
            mLogger.error("Failed status for " + asynchTaskForm.getId());
            return jsonResponse(aRequest,aResponse,messages);
         }
         else if (status.getErrors() != null && status.getErrors().size() != 0)
         {
            mLogger.error("Asynch task had errors");
            for(Throwable t:status.getErrors()) {
               mLogger.error("err for " + asynchTaskForm.getId(), t);
            }
            messages.add("insertError",new ActionMessage(MESSAGE_RESOURCE_STATUS_FAIL));
         }
         return jsonResponse(aRequest,aResponse,BEAN_STATUS,status,messages);
      }
      catch (final Exception t)
      {
         messages.add("insertError",new ActionMessage(MESSAGE_RESOURCE_STATUS_FAIL));
         mLogger.error("Failed status for " + asynchTaskForm.getId(),t);
         return jsonResponse(aRequest,aResponse,messages);
      }
   }
   
}
