/*
 * Extends the base web task context with a JSON response string for JSON handlers. The static
 * create builds one from an existing web task context and copies its state across.
 */
package com.melvaza.livesite.workflow.web.task.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.JsonWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

/**
 * A base implementation for JSON  WebCallContexts
 */
public class BaseJsonWebTaskContext extends BaseWebTaskContext
      implements JsonWebTaskContext
{

   /**
    * Protected, so subclasses may assign it directly. It stays null until setJsonResponse or a
    * subclass sets it.
    */
   protected String mJsonResponse;


   
   public BaseJsonWebTaskContext(CSClient client, CSTask task, TaskForm form) {
      super(client, task, form);
   }
   
   /**
    * Copies the client, task, form, request parameters and forward action into a new object. The
    * JSON response is not carried over and starts null.
    */
   public static JsonWebTaskContext create(WebTaskContext context) {
      BaseJsonWebTaskContext jsonContext = new BaseJsonWebTaskContext(context.getClient(),
            context.getTask(),
            context.getForm());
      jsonContext.setRequestParameters(context.getRequestParameters());
      jsonContext.setForward(context.getForward());
      return jsonContext;
   }

   @Override
   public String getJsonResponse() {
      return mJsonResponse;
   }

   @Override
   public void setJsonResponse(String json) {
      mJsonResponse = json;
   }
   
}
