/*
 * Serves the user preference pages under /user/preferences. One handler copies the session
 * preferences into PreferencesForm and picks the editor form view, while the update and restore
 * handlers pass the form to the BusinessPreferences from LiveSiteContext and then show that view
 * again. Two portlet handlers record a tree node's expanded state for a vpath and answer with the
 * blank view. updateSpecifiedPref writes one value at an XPath into both the session preferences
 * and the XML kept as a property of the current user. Errors become a stored message key plus a
 * stack trace, or only a log entry in the portlet and XPath handlers.
 */
package com.melvaza.livesite.web.user.controller;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.user.form.PortletMemoryForm;
import com.melvaza.livesite.web.user.form.PreferencesForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.w3c.dom.Element;

@Controller
@RequestMapping("/user/preferences")
public class PreferencesController extends LivesiteController
{

   /**
    * Request attribute name under which a successful update leaves a JavaScript alert statement
    * for the page.
    */
   private static final String BEAN_JAVASCRIPT = "Javascript";

   private static final String MESSAGE_RESOURCE_SUCCESS = "EditorPreferences.Success";

   private static final String MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE = "EditorPreferences.Error.Update";

   private static final String METHOD_UPDATE_EDITOR_PREFERENCES = "updateEditorPreferences";

   /**
    * Used both as a form method value and as the view name that restoreDefaults returns directly.
    */
   private static final String METHOD_EDITOR_PREFERENCES_FORM = "/User/EditorPreferencesForm";

   protected static final String METHOD_HIERARCHY_EXPAND_CATEGORY = "hierarchyExpandCategory";

   /**
    * View returned by both portlet memory handlers, whether or not the update succeeded.
    */
   private static final String TARGET_BLANK = "/Blank";

   @RequestMapping("/editorPreferencesForm")
   public String editorPreferencesForm(
         @ModelAttribute("preferencesForm") PreferencesForm preferencesForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      mLogger.debug("form[" + preferencesForm + "]");
      
      // The form always shows the preferences currently held in the session, replacing any
      // preferences that were posted with it.
      preferencesForm.setPreferences(lsContext
               .getSession().getPreferences());

      // The method value is the same text as the path of the update handler mapped below.
      preferencesForm.setMethod(METHOD_UPDATE_EDITOR_PREFERENCES);

      return "/User/EditorPreferencesForm";

   }

   @RequestMapping("/updateEditorPreferences")
   public String updateEditorPreferences(
         @ModelAttribute("preferencesForm") PreferencesForm preferencesForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      HashMap<String, String> messages = new HashMap<>();
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      // This value does not last, because editorPreferencesForm runs at the end and sets the
      // method back to updateEditorPreferences.
      preferencesForm.setMethod(METHOD_EDITOR_PREFERENCES_FORM);

      try
      {
         BusinessPreferences bp = lsContext.getBusinessPreferences();
         // On success the localized success text is wrapped in an alert('...') call under the
         // Javascript request attribute. On BusinessException no script is set, and the
         // "updateError" key maps to the error resource instead.
         bp.updatePreferences(preferencesForm.getPreferences());

         // Add success message to request
         request.setAttribute(BEAN_JAVASCRIPT, "alert('"
               + getMessage(request, MESSAGE_RESOURCE_SUCCESS) + "');");

      }
      catch (BusinessException e)
      {
         setStackTrace(request, e);
         messages.put("updateError",
               MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE);
         saveMessages(request, messages);
      }

      // Rendering goes through editorPreferencesForm, so the form is refilled from the session
      // preferences before the view is chosen.
      return editorPreferencesForm(preferencesForm, request, response);
   }

   @RequestMapping("/updateUserPreferences")
   public String updateUserPreferences(
         @ModelAttribute("preferencesForm") PreferencesForm preferencesForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      HashMap<String, String> messages = new HashMap<>();
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      // Same steps as updateEditorPreferences under a second path; both call updatePreferences
      // with the posted preferences.
      preferencesForm.setMethod(METHOD_EDITOR_PREFERENCES_FORM);

      try
      {
         BusinessPreferences bp = lsContext.getBusinessPreferences();
         bp.updatePreferences(preferencesForm.getPreferences());

         // Add success message to request
         request.setAttribute(BEAN_JAVASCRIPT, "alert('"
               + getMessage(request, MESSAGE_RESOURCE_SUCCESS) + "');");

      }
      catch (BusinessException e)
      {
         setStackTrace(request, e);
         messages.put("updateError",
               MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE);
         saveMessages(request, messages);
      }

      return editorPreferencesForm(preferencesForm, request, response);
   }

   @RequestMapping("/restoreDefaults")
   public String restoreDefaults(
         @ModelAttribute("preferencesForm") PreferencesForm preferencesForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      preferencesForm.setMethod(METHOD_UPDATE_EDITOR_PREFERENCES);

      HashMap<String, String> messages = new HashMap<>();
      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      try
      {
         BusinessPreferences bp = lsContext.getBusinessPreferences();
         // Unlike the update handlers, this passes the whole form to restoreDefaultPreferences and
         // returns the view name without reloading the session preferences into the form.
         bp.restoreDefaultPreferences(preferencesForm);
      }
      catch (BusinessException e)
      {
         setStackTrace(request, e);
         messages.put("updateError",
               MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE);
         saveMessages(request, messages);
      }

      return METHOD_EDITOR_PREFERENCES_FORM;
   }

   @RequestMapping("/rememberPortletWorkarea")
   public String rememberPortletWorkarea(
         @ModelAttribute("portletMemoryForm") PortletMemoryForm portletMemoryForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      try
      {

         BusinessPreferences bp = lsContext.getBusinessPreferences();
         // The expanded flag comes from PortletMemoryForm.setExpanded through Boolean.valueOf, so
         // only "true" in any letter case gives true. Any other text, or a missing value, records
         // false.
         bp.updateMyWorkareaPreference(portletMemoryForm.getVpath(),
               portletMemoryForm.isVPathExpanded());

      }
      catch (Exception e)
      {

         // Any exception, not only BusinessException, is logged and swallowed, so the caller still
         // gets the blank view.
         this.mLogger.error("Exception remembering portlet expand/collaspe state",
               e);

      }

      return TARGET_BLANK;
   }

   @RequestMapping("/rememberPortletWorksInProgress")
   public String rememberPortletWorksInProgress(
         @ModelAttribute("portletMemoryForm") PortletMemoryForm portletMemoryForm,
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);

      try
      {

         BusinessPreferences bp = lsContext.getBusinessPreferences();
         // Same as rememberPortletWorkarea, but the state is recorded through
         // updateMyWorksInProgressPreference.
         bp.updateMyWorksInProgressPreference(portletMemoryForm.getVpath(),
               portletMemoryForm.isVPathExpanded());

      }
      catch (Exception e)
      {

         this.mLogger.error("Exception remembering portlet expand/collaspe state",
               e);

      }

      return TARGET_BLANK;

   }

   /**
    * Sets the preference at the requested xpath, both in the session preferences and in the
    * preferences stored as a property of the current user.
    */
   @RequestMapping("/updateSpecifiedPref")
   public String updateSpecifiedPref(
         HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException
   {

      LiveSiteContext lsContext = LiveSiteContext.getInstance(request,
            response);
      Preferences sessionPrefs = lsContext.getSession()
            .getPreferences();
      String prefXpath = request.getParameter("prefXpath");
      String value = request.getParameter("value");
      if (sessionPrefs != null)
      {
         DOMWrapper sessionDom = sessionPrefs.getPreferenceDom();
         // The session copy changes only when the XPath already selects an element; no node is
         // created for a path that matches nothing.
         Element sessionEl = (Element) sessionDom.selectSingleNode(prefXpath);
         if (sessionEl != null)
         {
            sessionDom.setNodeValue(prefXpath, value);
         }
      }
      CSClient client = lsContext.getCSClient();
      Preferences prefs = null;
      try
      {
         // Only one key is requested, so the code reads element 0 as that key's value. A null
         // value skips the user-property update entirely.
         CSNameValuePair[] prefsXml = client.getCurrentUser().getProperties(new String[]
         { Preferences.PREFERENCES_KEY });
         if (prefsXml[0].getValue() != null)
         {
            prefs = new Preferences(prefsXml[0].getValue());
            DOMWrapper dom = prefs.getPreferenceDom();

            Element el = (Element) dom.selectSingleNode(prefXpath);
            if (el != null)
            {
               dom.setNodeValue(prefXpath, value);
            }
            // The stored property is removed and then written again with the whole re-serialized
            // preferences XML, even when the XPath matched no element.
            client.getCurrentUser().removeProperties(new String[]
            { Preferences.PREFERENCES_KEY });
            prefsXml = new CSNameValuePair[1];
            prefsXml[0] = new CSNameValuePair(Preferences.PREFERENCES_KEY,
                  prefs.toXML());

            client.getCurrentUser().setProperties(prefsXml);

         }
      }
      catch (Exception e)
      {
         // A failure here is only logged, and the session change made above stays in place.
         mLogger.error("update user preferences failed", e);
      }

      return null;
   }

    
}
