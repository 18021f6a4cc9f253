/*
 * Extends the base web task context with a dom4j response document that Ajax handlers fill and
 * send back to the client. The static create builds one from any existing web task context.
 */
package com.melvaza.livesite.workflow.web.task.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

import org.dom4j.Document;

/**
 * A base implementation for Ajax  WebCallContexts
 */
public class BaseAjaxWebTaskContext extends BaseWebTaskContext
      implements AjaxWebTaskContext
{

   /** The xml document to be sent back to the client */
   private Document mResponseDocument;
   
   
   public BaseAjaxWebTaskContext(CSClient client, CSTask task, TaskForm form) {
      super(client, task, form);
   }
   
   /**
    * Copies the client, task, form, request parameters and forward action from the given context
    * into a new object. The response document starts null, so a caller must set one before a
    * handler reads it, for example by calling getRootElement on it.
    */
   public static AjaxWebTaskContext create(WebTaskContext context) {
      BaseAjaxWebTaskContext ajaxContext = new BaseAjaxWebTaskContext(context.getClient(),
            context.getTask(),
            context.getForm());
      ajaxContext.setRequestParameters(context.getRequestParameters());
      ajaxContext.setForward(context.getForward());
      return ajaxContext;
   }
   
   public Document getResponseDocument()
   {
      return mResponseDocument;
   }
   
   public void setResponseDocument(Document doc)
   {
      mResponseDocument = doc;
   }
}
