package com.melvaza.livesite.common.web.action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.util.MessageResources;

/**
 * Implement some basic common functions
 */
public class BaseAction extends DispatchAction
{
   protected static final String BEAN_HEADER = "Header";
   protected static final String BEAN_SUCCESS_MESSAGE = "SuccessMessage";
   /**
    * Request attribute under which setStackTrace stores the trace text for views to render.
    */
   public static final String BEAN_STACK_TRACE = "stackTrace";

   protected static final String ERROR_SELECT = "selectError";
   protected static final String ERROR_INSERT = "insertError";
   protected static final String ERROR_PARSE = "parseError";
   protected static final String ERROR_UPDATE = "updateError";
   protected static final String ERROR_UPDATE_FORM = "updateFormError";
   protected static final String ERROR_LIST = "listError";

   protected Log mLogger = LogFactory.getLog(this.getClass());

   protected BaseAction()
   {
   }

   /**
    * Set a stacktrace attribute within the request. This can be helpful in
    * rendering a friendly error for users.
    * 
    * @param request
    *           Request to set stack trace
    * @param e
    *           The exception to get the stack trace from
    * 
    */
   protected void setStackTrace(HttpServletRequest request, Exception e)
   {
      StringWriter out = new StringWriter(512);
      // The trace, causes included, is captured as text, so the view needs no exception object.
      e.printStackTrace(new PrintWriter(out));
      request.setAttribute(BEAN_STACK_TRACE, out.toString());
   }

   /**
    * Get a message based on a message resource key.
    * 
    * @param request
    *           Request to derive locale from
    * @param messageResourceKey
    *           Message resource key
    * 
    * @return Message found in locale resources
    * 
    */
   protected String getMessage(HttpServletRequest request, String messageResourceKey)
   {
      // Uses this action's getLocale, so overriding it changes which bundle both getMessage
      // overloads read.
      return getResources(request).getMessage(getLocale(request), messageResourceKey);
   }

   /**
    * Get a message based on a message resource key.
    * 
    * @param request
    *           Request to derive locale from
    * @param messageResourceKey
    *           Message resource key
    * @param varArgs
    *           Substitutable message parameters
    * 
    * @return Message found in locale resources
    * 
    */
   protected String getMessage(HttpServletRequest request, String messageResourceKey, Object... varArgs)
   {
      // varArgs fill placeholders such as {0} in the resolved message.
      return getResources(request).getMessage(getLocale(request), messageResourceKey, varArgs);
   }

   /**
    * Get the currently assumed locale. Override for specific action locale
    * resolution strategy
    * 
    * @param request
    *           Request to use for locale resolution
    * 
    * @return Locale that will get resolved
    * 
    */
   @Override
   public Locale getLocale(HttpServletRequest request)
   {
      // Delegates unchanged; this is the override point for a different locale strategy.
      return super.getLocale(request);
   }

   /**
    * Retrieve the resources that have been loaded
    * 
    * @param request
    *           Request to get resources from based on locale
    * 
    * @return MessageResources potentially for the currently assumed locale
    * 
    */
   @Override
   public MessageResources getResources(HttpServletRequest request)
   {
      return super.getResources(request);
   }

   /**
    * Implement Debug tracing. Return value matches super.
    * 
    * @param mapping
    *           Action mapping from struts.
    * @param form
    *           The action form.
    * @param request
    *           The HTTP request.
    * @param response
    *           The HTTP response.
    * @return ActionForward
    * @exception Exception
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
   {
      String method = null;
      // method stays null when debug is off. Both log lines share the same guard, so the label is
      // built only when it is printed.
      if (mLogger.isDebugEnabled())
      {
         // Used only as a log label. Dispatch uses the parameter named by the mapping, which may
         // differ from "method".
         method = request.getParameter("method");
         method = (method == null) ? " .execute()" : " ." + method + "()";

         mLogger.debug(method + " ---> Executing");
      }

      // An exception from the dispatched method propagates and skips the completion log.
      ActionForward forward = super.execute(mapping, form, request, response);

      if (mLogger.isDebugEnabled())
         mLogger.debug(method + " <--- Completed");

      return forward;
   }

   /**
    * Debug to dump request attributes. Provides a stream of output in
    * key/value format
    * 
    * @param request
    */
   protected void debugAttributes(HttpServletRequest request)
   {
      if (mLogger.isDebugEnabled())
      {
         // Print all the request attribute names and values
         StringBuffer buf = new StringBuffer("Request Attributes:\r\n[");
         Enumeration names = request.getAttributeNames();
         while (names.hasMoreElements())
         {
            // Servlet attribute names are Strings, so this cast on the raw Enumeration holds.
            String name = (String)names.nextElement();
            buf.append("\r\n   ").append(name).append(" = ");
            try
            {
               // A failing toString is caught per attribute, so one bad value doesn't abort the
               // dump.
               buf.append(request.getAttribute(name));
            }
            catch (Exception e)
            {
               buf.append("( ").append(name).append(".toString() exception: ").append(e.toString()).append(" )");
            }
         }
         buf.append("\r\n]");

         mLogger.debug(buf.toString());
      }
   }

   /**
    * Dump a form to debug
    * 
    * @param form
    */
   protected void debugForm(ActionForm form)
   {
      if (mLogger.isDebugEnabled())
      {
         try
         {
            // A null form throws NullPointerException here, which is logged as a dump error.
            mLogger.debug(form.toString());
         }
         catch (Exception e)
         {
            mLogger.debug("Error dumping form.", e);
         }
      }
   }

   /**
    * Dump an ajax result to debug
    */
   protected void debugAjaxResult(String ajaxResult)
   {
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug("ajaxResult:\r\n" + ajaxResult);
      }
   }
}
