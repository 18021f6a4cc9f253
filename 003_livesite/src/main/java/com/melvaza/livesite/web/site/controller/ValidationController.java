package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.business.BusinessRules;
import com.melvaza.livesite.common.xml.constraints.Violation;
import com.melvaza.livesite.rules.verbalizer.Verbalization;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.GetLatestForm;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Validation Controller
 * Perform site validations
 */
@Controller
@RequestMapping("/site/validate")
public class ValidationController extends LivesiteController
{
    /** Target names **/
    protected static final String TARGET_LINKS = "/Site/InvalidLinks";
    protected static final String TARGET_VERBALIZATION_VIOLATIONS = "/Rules/Common/VerbalizationViolations";
    protected static final String TARGET_ERROR = "error";

    /** Bean names **/
    private static final String BEAN_TITLE = "title";
    private static final String BEAN_INVALID_LINKS = "InvalidLinks";


    /** MessageBundle names **/
    private static final String MESSAGE_RESOURCE_TITLE = "Site.Validation.Heading";

    /**
     * Perform link validation on selected site
     *
     * @param vPathForm - form populated with vpath
     * @param request -- the current request
     * @param response -- the current response
     * @return the target page to forward
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/links")
    public String links(@ModelAttribute("vPathForm") GetLatestForm vPathForm,HttpServletRequest request,HttpServletResponse response
    ) throws IOException, ServletException
    {
        LiveSiteContextService context = getLiveSiteContext(request,response);
        // Only the first vpath names the site in the title, so getVpath() must hold at least one
        // entry; a null or empty array throws here before either attribute is set.
        request.setAttribute(BEAN_TITLE, getMessage(request, MESSAGE_RESOURCE_TITLE, new Object[]{VPathHelper.getInstance().getSiteName(vPathForm.getVpath()[0])}));
        // The full vpath array is checked for invalid links, although the title above names only
        // the first site.
        request.setAttribute(BEAN_INVALID_LINKS, context.getBusinessDependencyService().getInvalidLinks(vPathForm.getVpath()));

        return TARGET_LINKS;
    }


    /**
     * Validate verbalizations on selected site
     *
     * @param vPathForm - form populated with vpath
     * @param request -- the current request
     * @param response -- the current response
     * @return the target page to forward
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/validateVerbalizations")
    public String validateVerbalizations(@ModelAttribute("vPathForm") GetLatestForm vPathForm,HttpServletRequest request,HttpServletResponse response
    ) throws IOException, ServletException
    {

        LiveSiteContextService lsContext = getLiveSiteContext(request,response);
        BusinessRules businessRules = lsContext.getBusinessRules();

        // The violation list is wrapped under the key "verbalizationViolations" and serialized,
        // and the page reads that JSON string from the request attribute of the same name.
        JsonResponse jsonResponse = new JsonResponse("verbalizationViolations", getViolationMessages(request, businessRules.validateVerbalizations(vPathForm.getVpath())));
        request.setAttribute("verbalizationViolations", jsonResponse.toJson());

        // forward to display page
        return TARGET_VERBALIZATION_VIOLATIONS;
    }


    /**
     * Builds the violation messages for each invalid verbalization
     *
     * @param request the current request
     * @param invalidVerbalizations
     * @return a list of maps, each holding the relative "vpath" and its list of "violations" messages
     */
    protected List<Map> getViolationMessages(final HttpServletRequest request, List<Verbalization> invalidVerbalizations)
    {
        Map<String,Object> violationObject;
        List<String> currentViolations;

        // construct a list of loop objects
        List<Map> violations = new ArrayList<Map>(invalidVerbalizations.size());

        // Every verbalization yields one map, even one whose violation list is empty; an empty
        // input list yields an empty result.
        for (Verbalization verb : invalidVerbalizations)
        {
            // create the loop object with the correct attributes
            violationObject = new HashMap<String,Object>();
            currentViolations = new ArrayList<String>();        // create the new list of violations
            violationObject.put("vpath", VPathHelper.getInstance().getRelativeVPath(verb.getPath()));
            // The list is stored before it is filled; the map holds the same list, so messages
            // added below show up under "violations".
            violationObject.put("violations", currentViolations);

            // display each of the violations as a string in the list
            for (Violation vio : verb.getViolations())
                currentViolations.add(getMessage(request, vio.getMessageKey(), vio.getMessageArgs()));

            // add the loop object to the list
            violations.add(violationObject);
        }

        // Order follows the input list, and each "vpath" is relative rather than the full path the
        // verbalization carries.
        return violations;
    }


}
