package com.melvaza.livesite.workflow.web.task.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.task.impl.BaseTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

/**
 * A base implementation for WebCallContexts
 */
public class BaseWebTaskContext extends BaseTaskContext
      implements WebTaskContext
{

   /**
    * Stays null until setForward is called. The create methods of the Ajax and JSON subclasses
    * copy it from their source context.
    */
   protected ForwardAction mForwardAction;


   /**
    * Constructor
    * @param client the client
    * @param task the task
    * @param form the form
    */
   public BaseWebTaskContext(CSClient client, CSTask task, TaskForm form) {
      super(client, task, form);
   }
   
   public void setForward(ForwardAction forward)
   {
      mForwardAction = forward;
   }
   
   public ForwardAction getForward()
   {
      return mForwardAction;
   }   
}
