/*
 * Serves two site validation requests, each reading content paths from the submitted
 * GetLatestForm. links stores a localized heading and the business dependency service's invalid
 * links for those paths as request attributes, then forwards to the links view.
 * validateVerbalizations runs the business rules' verbalization check on the same kind of path
 * list. It turns each failing item into a map of its relative path and localized messages through
 * getViolationMessages, then forwards with that list serialized as JSON.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.xml.constraints.Violation;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.GetLatestForm;
import com.melvaza.livesite.web.util.JsonResponse;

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

public class ValidationAction extends LivesiteAction
{
    /**
     * Forward names that the dispatch methods resolve through the action mapping.
     */
    protected static final String TARGET_LINKS = "links";
    protected static final String TARGET_VERBALIZATION_VIOLATIONS = "verbalizationValidation";
    protected static final String TARGET_ERROR = "error";

    private static final String BEAN_TITLE = "title";
    private static final String BEAN_INVALID_LINKS = "InvalidLinks";
    private static final String MESSAGE_RESOURCE_TITLE = "Site.Validation.Heading";

    public ActionForward links(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {
        GetLatestForm vPathForm = (GetLatestForm) form;
        LiveSiteContext context = getLiveSiteContext(request, response);

        // The heading message takes one argument, the site name of the first submitted path, so
        // vpath must hold at least one entry.
        request.setAttribute(BEAN_TITLE, getMessage(request, MESSAGE_RESOURCE_TITLE,
                VPathHelper.getInstance().getSiteName(vPathForm.getVpath()[0])));
        // Invalid links are gathered for every submitted path, not only the first one.
        request.setAttribute(BEAN_INVALID_LINKS, context.getBusinessDependencyService()
                .getInvalidLinks(vPathForm.getVpath()));

        return mapping.findForward(TARGET_LINKS);
    }

    /**
     * Validate the verbalizations of one of more content items.
     *
     */
    public ActionForward validateVerbalizations(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException
    {
        GetLatestForm vPathForm = (GetLatestForm)form;
        LiveSiteContext lsContext = getLiveSiteContext(request, response);
        BusinessRules businessRules = lsContext.getBusinessRules();
        List<Map> violationMessages = getViolationMessages(request,
                businessRules.validateVerbalizations(vPathForm.getVpath()));

        // The list is wrapped under the key verbalizationViolations and stored as a JSON string,
        // so the view receives text rather than the list object.
        JsonResponse jsonResponse = new JsonResponse("verbalizationViolations",
                violationMessages);
        request.setAttribute("verbalizationViolations", jsonResponse.toJson());

        return mapping.findForward(TARGET_VERBALIZATION_VIOLATIONS);
    }

    protected List<Map> getViolationMessages(HttpServletRequest request,
            List<Verbalization> invalidVerbalizations)
    {
        // Sized to the input because each invalid verbalization yields exactly one map, and the
        // maps keep the input order.
        List<Map> violations = new ArrayList<Map>(invalidVerbalizations.size());

        for(Verbalization verb : invalidVerbalizations)
        {
            Map<String, Object> violationObject = new HashMap<String, Object>();
            List<String> currentViolations;

            currentViolations = new ArrayList<String>();
            violationObject.put("vpath",
                    VPathHelper.getInstance().getRelativeVPath(verb.getPath()));
            // The message list goes into the map before it is filled. The map holds that same
            // list, so messages added below still appear in it.
            violationObject.put("violations", currentViolations);
            for(Violation vio : verb.getViolations())
            {
                // Each violation's message key and arguments are resolved through the request's
                // message resources. For two violations the map ends up as vpath mapped to the
                // relative path and violations mapped to two localized strings.
                currentViolations.add(getMessage(request, vio.getMessageKey(), (Object[])vio
                        .getMessageArgs()));
            }

            violations.add(violationObject);
        }

        return violations;
    }
}
