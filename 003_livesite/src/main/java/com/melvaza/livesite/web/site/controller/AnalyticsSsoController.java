/*
 * Runs the analytics single sign-on dialog by storing an SSO username and password as properties
 * of the current content-server user and showing them again. openForm returns the entry view.
 * updateSso builds a map of messages, and that map decides the route: while it stays empty after
 * bean validation and validateSso, the two properties are written and the request goes to the
 * iframe done view with a done-page URL that carries the form's vpath. On any other path, control
 * passes to ssoProperties with the collected messages, which reloads the stored values and returns
 * the properties view.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.AnalyticsSsoForm;
import com.melvaza.sharedutils100.util.URLBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.ConstraintViolation;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller class to provide functions of the analytics SSO dialog
 *
 */
@Controller
@RequestMapping("/site/analyticsSso")
public class AnalyticsSsoController extends LivesiteController {

    /**
     * Request attribute names that ssoProperties and updateSso fill for the views.
     */
    private static final String BEAN_USERNAME = "username";
    private static final String BEAN_PASSWORD = "ssoPassword";
    private static final String BEAN_SITE_FOLDER_URL = "siteFolderUrl";
    /**
     * Written into the form's method field by ssoProperties and matches the updateSso mapping.
     */
    private static final String METHOD_UPDATE_SSO = "updateSso";

    private static final String TARGET_SSO_PROPERTIES = "/Site/Analytics/AnalyticsSso";
    private static final String TARGET_OPEN_SSO_CREATE = "/Site/Analytics/OpenAnalyticsSso";
    private static final String TARGET_CREATE_DONE = "/Site/IframeDone";

    private static final String MESSAGE_RESOURCE_SSO_PROPERTIES_SUCCESS = "Site.AnalyticsSSO.Success";
    private static final String MESSAGE_RESOURCE_SSO_PROPERTIES_HEADER = "Site.AnalyticsSSO.Header";

    /**
     * Both error constants hold the same resource key, so create and update failures show the same
     * text.
     */
    private static final String MESSAGE_RESOURCE_SSO_CREATE_ERROR = "Site.AnalyticsSSO.Error";
    private static final String MESSAGE_RESOURCE_SSO_UPDATE_ERROR = "Site.AnalyticsSSO.Error";

    /**
     * Uses neither the request nor the response and only returns the entry view name.
     */
    @RequestMapping("/openForm")
    public String openForm(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
       return TARGET_OPEN_SSO_CREATE;
    }
   
    @RequestMapping("/updateSso")
    public String updateSso(@ModelAttribute("analyticsSsoForm") AnalyticsSsoForm analyticsSsoForm, 
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        // Maps message slots such as "error_occured" or "updateError" to resource keys; whether
        // this map is empty decides if the user properties get written.
        HashMap messages = new HashMap();
        HashMap errorMessageArguments = new HashMap();
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        // Checks only the constraints in the ValidationConstraints group.
        Set<ConstraintViolation<AnalyticsSsoForm>> violations = validator.validate(analyticsSsoForm, ValidationConstraints.class);
        // The localized field label becomes the first message argument of each violation.
        String userName = getMessage(request, "Site.AnalyticsSSO.Username");
        // Every violation writes the same "error_occured" slot, so only one violation's message is
        // kept; with two violations, whichever the set yields last wins.
        for (ConstraintViolation<AnalyticsSsoForm> violation : violations) {
            messages.put("error_occured", violation.getMessage());
            errorMessageArguments.put("error_occured",
                    new Object[]{userName, violation.getConstraintDescriptor().getAttributes().get("value")});
        }

        // Registers the violation messages for the view; messages is now non-empty, so the update
        // block is skipped and ssoProperties also receives them.
        if (!violations.isEmpty()) {
            if (errorMessageArguments.isEmpty()) {
                saveMessages(request, messages);
            } else {
                saveMessages(request, messages, errorMessageArguments);
            }
        }


        if (messages.isEmpty()) {

            try {
                // collects all error messages.
                validateSso(request, messages);

                if (messages.isEmpty()) {

                    // The properties go to the user logged in through this request's
                    // content-server client.
                    CSUser user = lsContext.getCSClient().getCurrentUser();

                    // These property names must match the ones ssoProperties reads back.
                    CSNameValuePair usernameProperty = new CSNameValuePair("analyticssso_username", analyticsSsoForm.getUsername());
                    CSNameValuePair passwordProperty = new CSNameValuePair("analyticssso_password", analyticsSsoForm.getSsoPassword());

                    mLogger.debug("Set username to " + analyticsSsoForm.getUsername());

                    CSNameValuePair[] newProperties = new CSNameValuePair[]{usernameProperty, passwordProperty};

                    // A CSException from this write is caught below and sends the dialog back with
                    // the update error.
                    user.setProperties(newProperties);

                    request.setAttribute("SuccessMessage", getMessage(request, MESSAGE_RESOURCE_SSO_PROPERTIES_SUCCESS));
                    request.setAttribute("Header", getMessage(request, MESSAGE_RESOURCE_SSO_PROPERTIES_HEADER));

                    // done_page comes from a raw request parameter, not from the form.
                    String donePage = request.getParameter("done_page");

                    URLBean donePageURL = new URLBean(donePage.getBytes());
                    // The form's vpath is passed through CSVPath, and its string form becomes the
                    // vpath parameter of the done URL, which the done view reads as siteFolderUrl.
                    CSVPath v = new CSVPath(analyticsSsoForm.getVpath());
                    donePageURL.setParameter("vpath", v.toString());
                    request.setAttribute(BEAN_SITE_FOLDER_URL, donePageURL.toString());
                    return TARGET_CREATE_DONE;
                }
            } catch (CSException e) {
                // Unlike ssoProperties, no stack trace is stored here; only the "updateError" key
                // is recorded before redisplay.
                String errorMessageKey = MESSAGE_RESOURCE_SSO_UPDATE_ERROR;
                messages.put("updateError", errorMessageKey);
            }
        }
        // Reached after validation errors, validateSso errors or a failed write.
        return ssoProperties(analyticsSsoForm, request, response, messages);
    }

    /**
     * Validation method that validates the input provided by the site administrator.
     * The method fills the messages Map with the resource keys for all occurred errors
     * and stores message arguments in <code>errorMessageArguments</code> as required.
     *
     * @param request  The servlet request we are processing.
     * @param messages a Map holding the resource keys for the errors that occurred
     */
    private void validateSso(HttpServletRequest request, Map<String, String> messages) {

        HashMap errorMessageArguments = new HashMap();
        String errorMessageKey = null;
        try {
            HashMap errors = new HashMap();

            if (!errors.isEmpty()) {
                Set<Map.Entry<Integer, String>> entries = errors.entrySet();
                Iterator<Map.Entry<Integer, String>> iter = entries.iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, String> error = iter.next();
                    String param = error.getValue();
                    if (param != null) {
                        // A value with no colon gives one argument, and "field:5" gives {"field",
                        // "5"}; any parts after the second are ignored.
                        String[] parameters = param.split(":");
                        if (parameters.length == 1) {
                            errorMessageArguments.put(errorMessageKey, new Object[]{parameters[0]});
                            // Every entry writes the same "insertError" slot, so the last entry
                            // decides the message.
                            messages.put("insertError", errorMessageKey);
                        } else {
                            errorMessageArguments.put(errorMessageKey, new Object[]{parameters[0], parameters[1]});
                            messages.put("insertError", errorMessageKey);
                        }
                    } else {
                        messages.put("insertError", errorMessageKey);
                    }
                }
            }
        } catch (BusinessException e) {
            // A BusinessException is handled here and leaves messages unchanged.
            setStackTrace(request, e);
            errorMessageKey = MESSAGE_RESOURCE_SSO_CREATE_ERROR;
        }
    }


    /**
     * Called directly by updateSso with the collected messages; it shows the stored values again
     * rather than the submitted ones.
     */
    @RequestMapping("/ssoProperties")
    private String ssoProperties(@ModelAttribute("analyticsSsoForm") AnalyticsSsoForm analyticsSsoForm,
                                 HttpServletRequest request,
                                 HttpServletResponse response,
                                 Map<String, String> messages)
            throws IOException, ServletException {


        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try {

            CSUser user = lsContext.getCSClient().getCurrentUser();

            // Each lookup asks for a single property and takes element 0 of the result.
            String[] userProperties = {"analyticssso_username"};
            String username = user.getProperties(userProperties)[0].getValue();

            String[] passProperties = {"analyticssso_password"};
            String password = user.getProperties(passProperties)[0].getValue();

            // Replaces the submitted values with the stored ones, so after a validation failure
            // the dialog shows what was last saved.
            analyticsSsoForm.setUsername(username);
            analyticsSsoForm.setSsoPassword(password);

            request.setAttribute(BEAN_USERNAME, username);
            request.setAttribute(BEAN_PASSWORD, password);

            analyticsSsoForm.setMethod(METHOD_UPDATE_SSO);

        } catch (CSException e) {
            // If reading fails, the form keeps the submitted values and the "selectError" key is
            // added to the messages.
            setStackTrace(request, e);
            messages.put("selectError", MESSAGE_RESOURCE_SSO_UPDATE_ERROR);
        }

        // Messages are saved only when at least one was collected here or by the caller.
        if (!messages.isEmpty()) {
            saveMessages(request, messages);
        }

        return TARGET_SSO_PROPERTIES;
    }
}
