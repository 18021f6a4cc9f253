package com.melvaza.livesite.web.site.controller;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.WebtrendsSiteReportsForm;
import com.melvaza.livesite.webtrends.WebtrendsConfig;
import com.melvaza.ui.base.context.ContextManager;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ContextValidationException;
import com.melvaza.ui.teamsite.filesys.context.CurrentNodeContext;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controller for Webtrends report selection
 */
@Controller
@RequestMapping("/site/analyticsReports")
public class WebtrendsSiteReportsController extends LivesiteController
{
    /**
     * One static logger is shared by all instances of this controller.
     */
    protected static transient Log mLogger = LogFactory.getLog(WebtrendsSiteReportsController.class);

    /** Bean names **/
    private static final String BEAN_START_DATE = "startDate";
    private static final String BEAN_END_DATE = "endDate";
    private static final String BEAN_REPORT_ID = "reportId";
    private static final String BEAN_REPORT_URL = "reportUrl";
    private static final String BEAN_REPORT_LIST = "reports";

    /** Action names **/
    private static final String METHOD_DISPLAY_REPORT ="displayReport";

    /** Page names **/
    private static final String TARGET_SHOW_REPORT = "/Site/Analytics/WebtrendsSiteReports";

    /** Configuration objects  **/
    protected static final JsonConfig JSON_CONFIG_ALIASES = new JsonConfig();
    /**
     * Runs once at class load; the shared config denies the nodeId entries of siteNames and
     * siteNodes.
     */
    static
    {
        JSON_CONFIG_ALIASES.deny("siteNames.nodeId");
        JSON_CONFIG_ALIASES.deny("siteNodes.nodeId");
    }

    /**
     * Show the report page
     * @param request the current request
     * @param response the current response
     * @return the target page
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/initReport")
    public String initReport(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException
    {
        mLogger.debug("initReport called");
        return TARGET_SHOW_REPORT;
    }


    /**
     * Display the selected report for the current site
     * @param reportsForm the form bean
     * @param request the current request
     * @param response the current response
     * @return the target page
     * @throws IOException
     * @throws ServletException
     */
    @RequestMapping("/displayReport")
    public String displayReport(@ModelAttribute("reportsForm")
                                WebtrendsSiteReportsForm reportsForm,
                                HttpServletRequest request,
                                HttpServletResponse response) throws IOException, ServletException
    {
        // Stays empty if the context lookup below fails, and the current site is then looked up
        // with the empty vpath.
        String vPath = "";
        LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);

        try
        {
            //get the vpath from the context
            ContextSet contextSet = ContextManager.getContextSetFromRequest(request);
            CurrentNodeContext cnCtx = (CurrentNodeContext)contextSet.getContext(CurrentNodeContext.class, true);
            CSNode node = cnCtx.getCurrentNode();

            vPath = node.getVPath().toString();
        }
        catch (ContextValidationException e)
        {
            mLogger.error("Context Validation Exception while finding current node: "+e);
        }
        EndUserSite site = lsContext.getBusinessSite().getCurrentSite( vPath);

        //Get webtrends properties from the config
        WebtrendsConfig config = WebtrendsConfig.getInstance();

        // Set up the list bean to be saved to the request
        BeanList reports = new BeanList(config.getReports());

        String reportId = config.getReportId();
        mLogger.debug("Loaded report ID "+reportId+" from config");

        // Set date range options
        // Default time span is 30 days - start date is 30 days before today, end date is today
        Calendar today = GregorianCalendar.getInstance();
        // Cloned so that moving the start date back does not also move today.
        Calendar start = (Calendar)today.clone();
        // Calendar.add rolls the month and year back as needed, so a start near the beginning of a
        // month lands in the previous month.
        start.add(Calendar.DATE, -30);

        // Pattern gives a four-digit year, a dot, "m" with a two-digit month, a dot, then "d" with
        // a two-digit day; the form fields use the same shape.
        String startDate = String.format("%1$tY.m%1$tm.d%1$td", start); //set time span to 30 days
        String endDate = String.format("%1$tY.m%1$tm.d%1$td", today); //set to todays date

        // The user is fetched outside the try below, so only the property reads are covered by the
        // CSException handler.
        CSUser user = lsContext.getCSClient().getCurrentUser();

        // apply the server, template and account settings from the config
        WebtrendsAnalyticsSite analytics = site.getAnalytics();
        // The config values are applied to the site's analytics object before getReportUrl builds
        // the URL from that same object.
        analytics.setServerUrl( config.getServerUrl() );
        analytics.setTemplateId(config.getTemplateId() );
        analytics.setAccountId(config.getAccountId() );

        // The report id is taken from the form only when a start date is present; an end date
        // alone keeps the report id from the config.
        if( reportsForm.getStartDate() != null && !"".equals( reportsForm.getStartDate() ))
        {
            startDate = reportsForm.getStartDate();
            reportId = reportsForm.getReportId();
            mLogger.debug("Got StartDate "+startDate+" from form");
        }
        if(reportsForm.getEndDate() != null && !"".equals(reportsForm.getEndDate()) )
        {
            endDate  = reportsForm.getEndDate();
        }

        // These keys are passed to getReportUrl along with any credentials added below.
        Map<String, String> params = new HashMap<String, String>();
        params.put("startdate",startDate);
        params.put("enddate",endDate);
     
        // get the username and password and add to map params - if they exist as cs properties
        try
        {
            // Each property read takes element 0, so getProperties must return one entry for each
            // name asked for.
            String[] properties = {"analyticssso_username"};
            
            // find the username
            String username = user.getProperties(properties)[0].getValue();
            // The password is read only when a username exists, so a password alone is never sent.
            if(username != null && !username.equals(""))
            {
                // use the hosted username parameter when hosted, otherwise use username
                if(config.getHosted() != null && config.getHosted().equals("true"))
                    params.put("un",username);
                else
                    params.put("username",username);
                
                // find the password 
                String[] passproperties = {"analyticssso_password"};
                // Hosted or not, the password goes under the same "password" key; only the
                // username key changes.
                String password = user.getProperties(passproperties)[0].getValue();
                if(password != null && !password.equals(""))
                params.put("password", password);
            }
        }
        catch(CSException e)
        {
            // cannot retrieve credentials
            mLogger.warn("CSException retrieving analytics credentials: "+e);
        }

        //get the report URL
        String reportUrl = site.getAnalytics().getReportUrl( reportId, params );

        // the report URL may carry credentials, so it is not logged
        mLogger.debug("Got reportUrl for reportId "+reportId);

        // The effective dates and report id are set back on the request so the page shows what was
        // used, including the defaults.
        request.setAttribute(BEAN_REPORT_LIST, reports);
        request.setAttribute(BEAN_START_DATE, startDate);
        request.setAttribute(BEAN_END_DATE, endDate);
        request.setAttribute(BEAN_REPORT_ID, reportId);
        request.setAttribute(BEAN_REPORT_URL ,reportUrl);

        reportsForm.setReports(reports);
        // The next submission of this form goes to displayReport.
        reportsForm.setMethod( METHOD_DISPLAY_REPORT);

        // forward to the report page
        return TARGET_SHOW_REPORT;
    }
}
