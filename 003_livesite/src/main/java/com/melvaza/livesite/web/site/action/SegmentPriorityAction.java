package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.json.LVBeantoStringListHelper;
import com.melvaza.livesite.system.RulesFileType;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.SegmentPriorityForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * AJAX actions that read and save the order of segments, kept per area vpath.
 */
public class SegmentPriorityAction extends LivesiteAction {

    /**
     * Both actions report every failure with this one message.
     */
    private static final String MESSAGE_RESOURCE_ERROR_SERVER = "ContentRule.Error.Server";

    /**
     * Saves the global segment priority and sends a response back that indicates whether or not the save action was completed
     * successfully or if an error occurred during the save operation.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form The ActionForm bean for this request
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @return an object indicating whether or not the save action was completed successfully or if an error occurred
     * @throws IOException if an input/output error occurs
     * @throws javax.servlet.ServletException if a servlet exception occurs
     */
    public ActionForward saveGlobalPriority(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        final SegmentPriorityForm segmentForm = (SegmentPriorityForm) form;
        final ActionMessages messages = new ActionMessages();

        debugForm(form);
        try {
            // Retrieve the segments from the JSON object
            final JsonConfig config = new JsonConfig();
            // The "segments" entry is read through this helper rather than as plain JSON. The
            // result is then used as a List.
            config.helper("segments", new LVBeantoStringListHelper());
            final Map json = new HashMap();
            JsonUtils.fromJson(request.getParameter("json"), json, config);

            final LiveSiteContext context = LiveSiteContext.getInstance(request, response);
            final BusinessRules bizRules = context.getBusinessRules();

            // The priority is saved under the area vpath derived from the form's vpath, not under
            // the vpath itself. The list is passed in the order the client sent it.
            bizRules.saveGlobalSegmentPriority(
                    VPathHelper.getInstance().getAreaVPath(segmentForm.getVpath()),
                    (List) json.get("segments"));

        } catch (final Exception e) {
            mLogger.error("failed to save global segment priority", e);
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SERVER));
        }

        return jsonResponse(request, response, messages);
    }

    /**
     * Handles the AJAX request for retrieval of the segment list.
     *
     * @param mapping the ActionMapping used to select this instance
     * @param form The ActionForm bean for this request
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are returning
     * @return null once the segment data is written as JSON, otherwise the error response
     * @throws IOException if an input/output error occurs
     * @throws javax.servlet.ServletException if a servlet exception occurs
     */
    public ActionForward loadPrioritizedSegments(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        final SegmentPriorityForm segmentForm = (SegmentPriorityForm) form;
        final ActionMessages messages = new ActionMessages();
        try {
            debugForm(form);

            final LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
            final BusinessRules bizRule = lsContext.getBusinessRules();
            final String areaVPath = VPathHelper.getInstance().getAreaVPath(segmentForm.getVpath());
            // The list order is the priority order. The loop below keeps it.
            final List<String> simpleSegments = bizRule.getGlobalSegmentPriority(areaVPath);

            final Map<String, Object> data = new HashMap<String, Object>();
            final List<LabelValueBean> segmentList = new ArrayList<LabelValueBean>(simpleSegments.size());

            for (final String segmentSimpleName : simpleSegments) {
                // The label is the rule file name for display; the value is the simple name the
                // save action sends back.
                segmentList.add(new LabelValueBean(RulesFileType.getRuleFileName(segmentSimpleName), segmentSimpleName));
            }

            // "status" appears only on this success path. Errors go through jsonResponse instead.
            data.put("status", "success");
            data.put("segments", segmentList);

            response.getWriter().write(JsonUtils.toJson(data));

            // Returning null tells Struts the JSON is already written, so no forward follows.
            return null;

        } catch (final Exception e) {
            messages.add("insertError", new ActionMessage(MESSAGE_RESOURCE_ERROR_SERVER));
            mLogger.error("Failed to get segment data", e);
            return jsonResponse(request, response, messages);
        }
    }
}
