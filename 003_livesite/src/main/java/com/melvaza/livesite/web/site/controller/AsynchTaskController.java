/*
 * Reports the status of an asynchronous task as JSON, looked up by the form's id through the
 * business task of the LiveSite context. A status that is missing, task errors that were recorded
 * and any exception all lead to the same "Error.System.Task" key under "insertError", and each
 * case is logged. Only when a status exists is it included in the response, next to any message.
 */
package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.AsynchTaskForm;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller class to provide functions of the asynch task dialog
 *
 */
@Controller
@RequestMapping("/site/task")
public class AsynchTaskController extends LivesiteController {

    /**
     * JSON key for the returned task status object.
     */
    private static final String BEAN_STATUS = "taskStatus";

    private static final String MESSAGE_RESOURCE_STATUS_FAIL = "Error.System.Task";

    @RequestMapping("/status")
    public String status(@ModelAttribute("asynchTaskForm") AsynchTaskForm asynchTaskForm,
                         HttpServletRequest request,
                         HttpServletResponse response)
                throws IOException, ServletException {

        HashMap messages = new HashMap();
        // Set before the lookup, so every JSON response, error paths included, uses this content
        // type.
        response.setContentType("text/html; charset=UTF-8");
        try {
            
            debugForm(asynchTaskForm);
            LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            //get current status
            DefaultTaskStatus status = lsContext.getBusinessTask().getTaskStatus(asynchTaskForm.getId());

            // Without a status, only the messages are returned.
            if (status == null) {
                messages.put("insertError", MESSAGE_RESOURCE_STATUS_FAIL);
                mLogger.error("Failed status for " + asynchTaskForm.getId());
                return jsonResponse(request, response, messages);
            }

            // When the task has recorded errors, the status is still returned, together with the
            // error message.
            if (status.getErrors() != null && status.getErrors().size() != 0) {
                mLogger.error("Asynch task had errors");
                for (Throwable t : status.getErrors()) {
                    mLogger.error("err for " + asynchTaskForm.getId(), t);
                }
                messages.put("insertError", MESSAGE_RESOURCE_STATUS_FAIL);
            }
            return jsonResponse(request, response, BEAN_STATUS, status, messages);
        } catch (Exception e) {
            messages.put("insertError", MESSAGE_RESOURCE_STATUS_FAIL);
            mLogger.error("Failed status for " + asynchTaskForm.getId(), e);
            return jsonResponse(request, response, messages);
        }
    }
}
