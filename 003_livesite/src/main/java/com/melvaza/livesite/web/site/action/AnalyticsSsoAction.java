package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.AnalyticsSsoForm;
import com.melvaza.sharedutils100.util.URLBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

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
public class AnalyticsSsoAction extends LivesiteAction
{

   /**
    * Request parameter username
    */
   private static final String BEAN_USERNAME = "username";

   /**
    * Request parameter ssoPassword
    */
   private static final String BEAN_PASSWORD = "ssoPassword";
   
   /**
    * Site folder url bean name.
    */
   private static final String BEAN_SITE_FOLDER_URL = "siteFolderUrl";

   /**
    * update method value for SSO properties Method key is derived from
    * ActionForm.
    */
   private static final String METHOD_UPDATE_SSO = "updateSso";

   /**
    * target to open SSO properties in page
    */
   private static final String TARGET_SSO_PROPERTIES = "ssoProperties";

   /**
    * forward target to display the sso properties create page.
    */
   private static final String TARGET_OPEN_SSO_CREATE = "openSsoCreate";

   /**
    * Forward target to display the sso properties create done page.
    */
   private static final String TARGET_CREATE_DONE = "iframeDone";

   /**
    * Resource key for the success message for the sso properties creation.
    */
   private final static String MESSAGE_RESOURCE_SSO_PROPERTIES_SUCCESS = "Site.AnalyticsSSO.Success";

   /**
    * Resource key for the header for the sso properties creation.
    */
   private final static String MESSAGE_RESOURCE_SSO_PROPERTIES_HEADER = "Site.AnalyticsSSO.Header";

   /**
    * Resource key for the sso properties create error.
    */
   private final static String MESSAGE_RESOURCE_SSO_CREATE_ERROR = "Site.AnalyticsSSO.Error";

   /**
    * Resource key for the sso properties update error.
    */
   private final static String MESSAGE_RESOURCE_SSO_UPDATE_ERROR = "Site.AnalyticsSSO.Error";

   /**
    * Displays the analytics sso properties form
    * 
    * @param aMapping ActionMapping
    * @param aForm ActionForm
    * @param aRequest HttpServletRequest
    * @param aResponse HttpServletResponse
    * @throws IOException
    * @throws ServletException
    * @return ActionForward
    */
   public ActionForward openForm(final ActionMapping aMapping,
      final ActionForm aForm, final HttpServletRequest aRequest,
      final HttpServletResponse aResponse) throws IOException, ServletException
   {
      return aMapping.findForward(TARGET_OPEN_SSO_CREATE);
   }

   /**
    * Handle sso properties update requests. Stores the username and password
    * as properties of the current user and forwards to the done page.
    * @param aMapping ActionMapping
    * @param aForm ActionForm
    * @param aRequest HttpServletRequest
    * @param aResponse HttpServletResponse
    * @throws IOException
    * @throws ServletException
    * @return ActionForward
    */
   public ActionForward updateSso(final ActionMapping aMapping,
      final ActionForm aForm, final HttpServletRequest aRequest,
      final HttpServletResponse aResponse) throws IOException, ServletException
   {
      final AnalyticsSsoForm ssoForm = (AnalyticsSsoForm) aForm;
      ActionMessages messages = ssoForm.doValidate(aMapping, aRequest);
      LiveSiteContext lsContext = LiveSiteContext.getInstance(aRequest,
         aResponse);

      if (messages.isEmpty())
      {
         try
         {
            validateSso(ssoForm, aRequest, messages);
            if (messages.isEmpty())
            							{
												CSUser user = lsContext.getCSClient().getCurrentUser();
												CSNameValuePair usernameProperty = new CSNameValuePair("analyticssso_username", ssoForm.getUsername());
												CSNameValuePair passwordProperty = new CSNameValuePair("analyticssso_password", ssoForm.getSsoPassword());
												mLogger.debug("Set username to " + ssoForm.getUsername());
												CSNameValuePair[] newProperties = { usernameProperty, passwordProperty };
												user.setProperties(newProperties);

               aRequest.setAttribute("SuccessMessage",
                  getMessage(aRequest, MESSAGE_RESOURCE_SSO_PROPERTIES_SUCCESS));
               aRequest.setAttribute("Header",
                  getMessage(aRequest, MESSAGE_RESOURCE_SSO_PROPERTIES_HEADER));
               final String donePage = aRequest.getParameter("done_page");
               final URLBean donePageURL = new URLBean(donePage.getBytes());
               final CSVPath vpath = new CSVPath(ssoForm.getVpath());
               donePageURL.setParameter("vpath", vpath.toString());
               aRequest.setAttribute(BEAN_SITE_FOLDER_URL, donePageURL.toString());
               return aMapping.findForward(TARGET_CREATE_DONE);
            }
         }
         catch (final CSException e)
         {
            final String errorMessageKey = MESSAGE_RESOURCE_SSO_UPDATE_ERROR;
            messages.add("updateError",new ActionMessage(errorMessageKey));
         }
      }
      if (!messages.isEmpty())
      {
         saveMessages(aRequest, messages);
      }
      // on errors go back to the ssoProperties page.
      return ssoProperties(aMapping, aForm, aRequest, aResponse, messages);
   }

   /**
    * Validate the site analytics sso properties and add any errors to the
    * messages.
    * @param ssoForm
    * @param aRequest
    * @param messages
    */
   private void validateSso(final AnalyticsSsoForm ssoForm, final HttpServletRequest aRequest,
			final ActionMessages messages)
   {
      String errorMessageKey = null;
      try
      {
         HashMap errors = new HashMap();
         if (!errors.isEmpty())
         {
            final Iterator<Map.Entry> iter = errors.entrySet().iterator();
            while (iter.hasNext())
            {
               final Map.Entry<Integer, String> error = iter.next();
               final String param = error.getValue();
               if (param != null)
               {
                  final String parameters[] = param.split((":"));
                  if (parameters.length == 1)
                  {
                     messages.add("insertError",new ActionMessage(errorMessageKey,parameters[0]));
                  }
                  else
                  {
                     messages.add("insertError",
                        new ActionMessage(errorMessageKey, parameters[0],
                           parameters[1]));
                  }
               }
               else
               {
                  messages.add("insertError",new ActionMessage(errorMessageKey));
               }
            }
         }
      }
      catch (final BusinessException e)
      {
         setStackTrace(aRequest, e);
         errorMessageKey = MESSAGE_RESOURCE_SSO_CREATE_ERROR;
      }
   }

   /**
    * Handle requests to present a sso properties page for editing
    * 
    * @param aMapping ActionMapping
    * @param aForm ActionForm
    * @param aRequest HttpServletRequest
    * @param aResponse HttpServletResponse
    * @throws IOException
    * @throws ServletException
    * @return ActionForward
    */
   public ActionForward ssoProperties(final ActionMapping aMapping,
      final ActionForm aForm, final HttpServletRequest aRequest,
      final HttpServletResponse aResponse) throws IOException, ServletException
   {
   	ActionMessages messages = new ActionMessages();
      return ssoProperties(aMapping, aForm, aRequest, aResponse, messages);
   }

   /**
    * Handle requests to present a sso properties page for editing
    * @param aMapping ActionMapping
    * @param aForm ActionForm
    * @param aRequest HttpServletRequest
    * @param aResponse HttpServletResponse
    * @param messages ActionMessages
    * @throws IOException
    * @throws ServletException
    * @return ActionForward
    */
   private ActionForward ssoProperties(final ActionMapping aMapping,
      final ActionForm aForm, final HttpServletRequest aRequest,
      final HttpServletResponse aResponse, ActionMessages messages)
      throws IOException, ServletException
   {
      final AnalyticsSsoForm ssoForm = (AnalyticsSsoForm) aForm;
      LiveSiteContext lsContext = LiveSiteContext.getInstance(aRequest, aResponse);
      try
      {
				CSUser user = lsContext.getCSClient().getCurrentUser();
				// get the properties
				String[] userProperties = { "analyticssso_username" };
				String username = user.getProperties(userProperties)[0].getValue();
				String[] passProperties = { "analyticssso_password" };
				String password = user.getProperties(passProperties)[0].getValue();
				ssoForm.setUsername(username);
				ssoForm.setSsoPassword(password);
         aRequest.setAttribute(BEAN_USERNAME, username);
         aRequest.setAttribute(BEAN_PASSWORD, password);
         ssoForm.setMethod(METHOD_UPDATE_SSO);
      }
      catch (final CSException e)
      {
         setStackTrace(aRequest, e);
			messages.add("selectError",new ActionMessage(MESSAGE_RESOURCE_SSO_CREATE_ERROR));
      }
      if (!messages.isEmpty())
      {
         saveMessages(aRequest, messages);
      }
      return aMapping.findForward(TARGET_SSO_PROPERTIES);
   }

}
