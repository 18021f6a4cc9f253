package com.melvaza.livesite.workflow.web.task.optimost;

import com.melvaza.livesite.workflow.web.task.AbstractAjaxWebTask;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Has one action, unspecified, which does nothing and adds nothing to the context or response.
 */
public class AvailableWebTask extends AbstractAjaxWebTask
{
   /**
    * The unspecified method
    * 
    * @param context the task context
    * @param request the servlet request
    * @param response the servlet response
    */
   public void unspecified(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
   {
   }
}
