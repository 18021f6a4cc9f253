package com.melvaza.livesite.web.user.action;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.livesite.business.BusinessPreferences;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.xml.DOMWrapper;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.user.form.PortletMemoryForm;
import com.melvaza.livesite.web.user.form.PreferencesForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.w3c.dom.Element;

/**
 * This class handles all actions related to Preferences.
 */
public class PreferencesAction extends LivesiteAction {
  
  /**
   * Request attribute holding a script snippet for the view to run after the preferences page
   * loads.
   */
  private static final String BEAN_JAVASCRIPT = "Javascript";
  
  /**
   * Message Resource on saving preferences.
   */
  private static final String MESSAGE_RESOURCE_SUCCESS = "EditorPreferences.Success";

  /**
   * Message Resource on an error updating the preferences.
   */
  private static final String MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE = "EditorPreferences.Error.Update";
  /**
   * Method to set the id for updates to the editPreferencesForm.
   */
  private static final String METHOD_UPDATE_EDITOR_PREFERENCES = "updateEditorPreferences";
  /**
   * Method to set the id for updates to the editPreferencesForm.
   */
  private static final String METHOD_EDITOR_PREFERENCES_FORM = "editorPreferencesForm";
  /**
   * Action name.
   */
  protected static final String METHOD_HIERARCHY_EXPAND_CATEGORY = "hierarchyExpandCategory";
  /**
   * Target name from the ForwardConfig.
   */
  private static final String TARGET_BLANK = "blank";

  /**
   * This method performs the required actions to edit the user Preferences.
   * 
   * @param mapping The <code>ActionMapping</code> used to select this instance.
   * @param form The <code>ActionForm</code> used for the action
   * @param request The http request we are processing
   * @param response The http response
   * @return object of <code>ActionForward</code> instance.
   * @throws IOException will throw exception.
   * @throws ServletException will throw exception.
   */
  public ActionForward editorPreferencesForm(final ActionMapping mapping, final ActionForm form,
    final HttpServletRequest request, final HttpServletResponse response)
    throws IOException,  ServletException {
    // Starts with no messages; the five-argument overload receives them.
    ActionMessages messages = new ActionMessages();
    return editorPreferencesForm(mapping, form, request, response, messages);
  }

  /**
   * This method performs the required actions to edit the user Preferences.
   * 
   * @param mapping The <code>ActionMapping</code> used to select this instance.
   * @param form The <code>ActionForm</code> used for the action
   * @param request The http request we are processing
   * @param response The http response
   * @param messages the action messages
   * @return object of <code>ActionForward</code> instance.
   * @throws IOException will throw exception.
   * @throws ServletException will throw exception.
   */
  public ActionForward editorPreferencesForm(final ActionMapping mapping, final ActionForm form,
    final HttpServletRequest request, final HttpServletResponse response,
    final ActionMessages messages)
    throws IOException,  ServletException {
    // The form is refilled from the session preferences on every call. Setting the method to
    // update sends the next submit to updateEditorPreferences.
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    PreferencesForm preferencesForm = (PreferencesForm) form;
    mLogger.debug("form[" + form + "]");
    preferencesForm.setPreferences(lsContext.getSession().getPreferences());
    preferencesForm.setMethod(METHOD_UPDATE_EDITOR_PREFERENCES);
    saveMessages(request, messages);
    return mapping.findForward(METHOD_EDITOR_PREFERENCES_FORM);
  }

  /**
   * This method performs the required actions to edit the user Preferences.
   * 
   * @param mapping The <code>ActionMapping</code> used to select this instance.
   * @param form The <code>ActionForm</code> used for the action
   * @param request The http request we are processing
   * @param response The http response
   * @return object of <code>ActionForward</code> instance.
   * @throws IOException will throw exception.
   * @throws ServletException will throw exception.
   */
  public ActionForward updateEditorPreferences(final ActionMapping mapping,
    final ActionForm form,
    final HttpServletRequest request, final HttpServletResponse response)
  throws IOException,  ServletException {
    ActionMessages messages = new ActionMessages();
    PreferencesForm preferencesForm = (PreferencesForm) form;
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    // This value is overwritten, because editorPreferencesForm at the end resets the method to the
    // update method.
    preferencesForm.setMethod(METHOD_EDITOR_PREFERENCES_FORM);
    try {
      BusinessPreferences bp = lsContext.getBusinessPreferences();
      bp.updatePreferences(preferencesForm.getPreferences());
      // The alert script is set only when the update succeeded; on failure the view gets the error
      // message instead.
      request.setAttribute(BEAN_JAVASCRIPT, "alert('" + getMessage(request, MESSAGE_RESOURCE_SUCCESS) + "');");
    } catch (BusinessException e) {
      // The failure is recorded on the request and the form is still shown again, not forwarded to
      // an error page.
      setStackTrace(request, e);
      messages.add("updateError",
        new ActionMessage(MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE));
    }
    // Goes back through editorPreferencesForm, so the form shows the session preferences, not the
    // values just submitted.
    return editorPreferencesForm(mapping, preferencesForm, request, response, messages);
  }

  /**
   * This method performs the required actions to edit the user Preferences.
   * 
   * @param mapping The <code>ActionMapping</code> used to select this instance.
   * @param form The <code>ActionForm</code> used for the action
   * @param request The http request we are processing
   * @param response The http response
   * @return object of <code>ActionForward</code> instance.
   * @throws IOException will throw exception.
   * @throws ServletException will throw exception.
   */
  public ActionForward updateUserPreferences(final ActionMapping mapping,
    final ActionForm form,
    final HttpServletRequest request, final HttpServletResponse response)
  throws IOException,  ServletException {
    // Performs exactly the same steps as updateEditorPreferences.
    ActionMessages messages = new ActionMessages();
    PreferencesForm preferencesForm = (PreferencesForm) form;
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    preferencesForm.setMethod(METHOD_EDITOR_PREFERENCES_FORM);
    try {
      BusinessPreferences bp = lsContext.getBusinessPreferences();
      bp.updatePreferences(preferencesForm.getPreferences());
      request.setAttribute(BEAN_JAVASCRIPT, "alert('" + getMessage(request, MESSAGE_RESOURCE_SUCCESS) + "');");
    } catch (BusinessException e) {
      setStackTrace(request, e);
      messages.add("updateError",
        new ActionMessage(MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE));
    }
    return editorPreferencesForm(mapping, preferencesForm, request, response, messages);
  }

  /**
   * Restore the default preferences.
   * @param mapping the action mapping
   * @param form the form
   * @param request the request
   * @param response the response
   * @return action forward
   * @throws IOException on io exception
   * @throws ServletException on servlet exception
   */
  public ActionForward restoreDefaults(final ActionMapping mapping,
          final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response)
          throws IOException, ServletException {
    ActionMessages messages = new ActionMessages();
    return restoreDefaults(mapping, form, request, response, messages);
  }

  /**
   * Restore the default preferences.
   * @param mapping the action mapping
   * @param form the form
   * @param request the request
   * @param response the response
   * @param messages the action messages
   * @return action forward
   * @throws IOException on io exception
   * @throws ServletException on servlet exception
   */
  public ActionForward restoreDefaults(final ActionMapping mapping,
          final ActionForm form,
          final HttpServletRequest request, final HttpServletResponse response,
          final ActionMessages messages)
          throws IOException, ServletException {
    // The form itself is passed to restoreDefaultPreferences.
    PreferencesForm preferencesForm = (PreferencesForm) form;
    preferencesForm.setMethod(METHOD_UPDATE_EDITOR_PREFERENCES);
    LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    try {
      BusinessPreferences bp = lsContext.getBusinessPreferences();
      bp.restoreDefaultPreferences(preferencesForm);
    } catch (BusinessException e) {
      setStackTrace(request, e);
      messages.add("updateError",
        new ActionMessage(MESSAGE_RESOURCE_EDITOR_PREFERENCES_ERROR_UPDATE));
      saveMessages(request, messages);
    }
    // Forwards directly instead of going through editorPreferencesForm, so the form's preferences
    // are not reloaded from the session.
    return mapping.findForward(METHOD_EDITOR_PREFERENCES_FORM);
  }

  /**
   * Remember whether the user has collapsed or expanded the portlet.
   * 
   * @param mapping the action mapping
   * @param form the form
   * @param request the request
   * @param response the response
   * @return action forward
   * @throws IOException on io exception
   * @throws ServletException on servlet exception
   */
  public ActionForward rememberPortletWorkarea(final ActionMapping mapping,
          final ActionForm form, final HttpServletRequest request,
          final HttpServletResponse response) throws IOException, ServletException {
    // Failures are only logged. The blank forward is always returned, so the client never sees an
    // error from this call.
    final PortletMemoryForm memoryForm = (PortletMemoryForm) form;
    final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    try {
      final BusinessPreferences bp = lsContext.getBusinessPreferences();
      bp.updateMyWorkareaPreference(memoryForm.getVpath(), memoryForm.isVPathExpanded());
    } catch (Exception e) {
      mLogger.error("Exception remembering portlet expand/collaspe state", e);
    }
    return mapping.findForward(TARGET_BLANK);
  }

  /**
   * Remember whether the user has collapsed or expanded the Works In Progress portlet
   * <br/>See {@link BusinessPreferences#updateMyWorksInProgressPreference}.
   * @param mapping The action mapping
   * @param form the form
   * @param request the request
   * @param response the response
   * @return action forward
   * @throws IOException on io exception
   * @throws ServletException on servlet exception
   */
  public ActionForward rememberPortletWorksInProgress(final ActionMapping mapping,
          final ActionForm form, final HttpServletRequest request,
          final HttpServletResponse response) throws IOException, ServletException {
    // Same as rememberPortletWorkarea, but for the Works In Progress portlet.
    final PortletMemoryForm memoryForm = (PortletMemoryForm) form;
    final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    try {
      final BusinessPreferences bp = lsContext.getBusinessPreferences();
      bp.updateMyWorksInProgressPreference(memoryForm.getVpath(), memoryForm.isVPathExpanded());
    } catch (Exception e) {
      mLogger.error("Exception remembering portlet expand/collaspe state", e);
    }
    return mapping.findForward(TARGET_BLANK);
  }

  /**
   * Update the preference selected by the "prefXpath" parameter in the session
   * and in the user's stored properties.
   * @param mapping The action mapping
   * @param form the form
   * @param request the request
   * @param response the response
   * @return action forward
   * @throws IOException on io exception
   * @throws ServletException on servlet exception
   */
  public ActionForward updateSpecifiedPref(final ActionMapping mapping,
    final ActionForm form, final HttpServletRequest request,
    final HttpServletResponse response) throws IOException, ServletException {
    // Updates two copies of one preference: the session DOM and the XML stored as a user property.
    // Only an existing node is changed; an xpath that matches nothing creates no node.
    final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
    final Preferences sessionPrefs = lsContext.getSession().getPreferences();
    final String prefXpath   = request.getParameter("prefXpath");
    final String value       = request.getParameter("value");
    // The session copy is changed first and is not reverted if updating the stored property fails
    // below.
    if (sessionPrefs != null) {
      final DOMWrapper sessionDom = sessionPrefs.getPreferenceDom();
      Element sessionEl = (Element) sessionDom.selectSingleNode(prefXpath);
      if (sessionEl != null) {
        sessionDom.setNodeValue(prefXpath, value);
      }
    }
    final CSClient client = lsContext.getCSClient();
    Preferences prefs     = null;
    try {
      // Retrieve the preferences from User properties
      CSNameValuePair[] prefsXml = client.getCurrentUser().getProperties(
              new String[] {Preferences.PREFERENCES_KEY});
      // Index 0 is the single key requested. If that property has no value, nothing is stored,
      // although the session copy may already have changed.
      if (prefsXml[0].getValue() != null) {
        prefs = new Preferences(prefsXml[0].getValue());
        DOMWrapper dom = prefs.getPreferenceDom();
        Element el = (Element) dom.selectSingleNode(prefXpath);
        if (el != null) {
          dom.setNodeValue(prefXpath, value);
        }
        // Remove the preferences from the user's properties
        client.getCurrentUser().removeProperties(new String[] {Preferences.PREFERENCES_KEY});
        prefsXml = new CSNameValuePair[1];
        prefsXml[0] =
          new CSNameValuePair(Preferences.PREFERENCES_KEY, prefs.toXML());
        // Now add back the updated user preferences
        client.getCurrentUser().setProperties(prefsXml);
      }
    } catch (Exception e) {
      // Any failure here is only logged; the caller gets the same empty response as on success.
      mLogger.error("update user preferences failed", e);
    }
    // Returns no forward, so this action writes nothing to the response body.
    return null; // no forward needed
  }
}
