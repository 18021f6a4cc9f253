/*
 * Builds a Webtrends report page for the site that owns the current content node. displayReport
 * finds that node's path from the request's context set and loads the site and the shared
 * WebtrendsConfig. It fills in the report ID and a date range that defaults to the last 30 days,
 * lets the form override them, and adds the current user's analytics credentials from profile
 * properties. It then asks the site's analytics for the report URL. The report list, dates, report
 * ID and URL go into request attributes for the showReport view, and the report list and method
 * name are also stored on the form.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.analytics.WebtrendsAnalyticsSite;
import com.melvaza.livesite.web.LivesiteAction;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Displays Webtrends site reports.
 *
 */
public class WebtrendsSiteReportsAction extends LivesiteAction 
{
    protected static transient Log mLogger = LogFactory.getLog(WebtrendsSiteReportsAction.class);
    private static final String BEAN_START_DATE = "startDate";
    private static final String BEAN_END_DATE = "endDate";
    private static final String BEAN_REPORT_ID = "reportId";
    private static final String BEAN_REPORT_URL = "reportUrl";
    private static final String BEAN_REPORT_LIST = "reports";
    private static final String METHOD_DISPLAY_REPORT = "displayReport";
    private static final String TARGET_SHOW_REPORT = "showReport";
    protected static final JsonConfig JSON_CONFIG_ALIASES = new JsonConfig();
    
    
    /**
     * Registers deny rules for the nodeId entries under siteNames and siteNodes once, when the
     * class loads. displayReport does not use this config itself.
     */
    static
    {
        JSON_CONFIG_ALIASES.deny("siteNames.nodeId");
        JSON_CONFIG_ALIASES.deny("siteNodes.nodeId");
    }

    

    public ActionForward initReport(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
    	// Forwards to the report view without setting any report attributes.
    	mLogger.debug("initReport called");
    	return mapping.findForward(TARGET_SHOW_REPORT);
    }
    
    
	 public ActionForward displayReport(ActionMapping mapping, ActionForm form,
	         HttpServletRequest request, HttpServletResponse response)
	         throws IOException, ServletException
	 {
	
	     // Recorded on the form at the end of displayReport.
	     final String method = METHOD_DISPLAY_REPORT;
	     WebtrendsSiteReportsForm reportsForm = (WebtrendsSiteReportsForm)form;
	     // Stays empty if the current node cannot be resolved, and the site lookup below is then
	     // made with an empty path.
	     String vPath = "";
	
	     LiveSiteContext lsContext = LiveSiteContext.getInstance(request, response);
	     
	     try
	     {
	         ContextSet contextSet = 
	             ContextManager.getContextSetFromRequest(request);
	         CurrentNodeContext cnCtx = 
	             (CurrentNodeContext)contextSet.getContext(
	                 CurrentNodeContext.class, true);
	         CSNode node = cnCtx.getCurrentNode();       
	         vPath = node.getVPath().toString();
	     }
	     catch (ContextValidationException e)
	     {
	         // The failure is only logged, and processing continues with the empty path.
	         mLogger.error("Context Validation Exception while finding current node: " + e);
	     }
	     
	     EndUserSite site = lsContext.getBusinessSite().getCurrentSite(vPath);
	     
	     
	     WebtrendsConfig config = WebtrendsConfig.getInstance();
	     BeanList reports = new BeanList(config.getReports());
	     // The default report comes from configuration and is replaced only when the form supplies
	     // a start date.
	     String reportId = config.getReportId();
	     mLogger.debug("Loaded report ID " + reportId + " from config");
	     
	     
	     // Prepopulate start date with 30 days back from now.
	     Calendar today = GregorianCalendar.getInstance();
	     // Cloned so that moving the start back does not also move today, which supplies the end
	     // date.
	     Calendar start = (Calendar)today.clone();
	     start.add(Calendar.DAY_OF_MONTH, -30);
	     // Both dates take the form four-digit year, a dot, m with a two-digit month, a dot, then
	     // d with a two-digit day. Subtracting 30 days carries across month and year boundaries.
	     String startDate = String.format("%1$tY.m%1$tm.d%1$td", start);
	     String endDate = String.format("%1$tY.m%1$tm.d%1$td", today);
	     
	     // if user has analytics credentials on their profile, use them
	     CSUser user = lsContext.getCSClient().getCurrentUser();
	     WebtrendsAnalyticsSite analytics = site.getAnalytics();
	     // Server URL, template and account are copied from configuration on each request,
	     // overwriting whatever the site's analytics object held.
	     analytics.setServerUrl(config.getServerUrl());
	     analytics.setTemplateId(config.getTemplateId());
	     analytics.setAccountId(config.getAccountId());
	
	     // A non-empty start date from the form also brings in the form's report ID, even if that
	     // ID is empty. The end date is overridden independently below.
	     if (reportsForm.getStartDate() != null && !reportsForm.getStartDate().equals("")) 
	     {
	         startDate = reportsForm.getStartDate();
	         reportId = reportsForm.getReportId();
	         mLogger.debug("Got StartDate " + startDate + " from form");
	     }
	     if (reportsForm.getEndDate() != null && !reportsForm.getEndDate().equals("")) 
	     {
	         endDate = reportsForm.getEndDate();
	     }
	    
	
	     // Override Webtrends authentication properties with any from user properties
	     Map<String,String> params = new HashMap<String,String>();
	     params.put("startdate", startDate);
	     params.put("enddate", endDate);
	     try {
	         String[] properties = {"analyticssso_username"};
	         // Only the first element of the returned property array is read, and credentials are
	         // added only when the username is non-empty.
	         String username = user.getProperties(properties)[0].getValue();
	         if (username != null && !username.equals("")) {
	             // Hosted mode applies only when the config value is exactly the string true. The
	             // username is then sent as un, otherwise as username.
	             if ((config.getHosted() != null) && (config.getHosted().equals("true")))
	                 params.put("un", username); // hosted Webtrends
	             else
	                 params.put("username", username); // non-hosted
	
	             String[] passproperties = {"analyticssso_password"};
	             String password = user.getProperties(passproperties)[0].getValue();
	             // A password is sent only together with a username, and an empty password adds
	             // nothing.
	             if (password != null && !password.equals("")) {
	                 params.put("password",password);
	             }
	         }
	     } catch (CSException e) {
	         // On failure the report URL is still built, without credentials or with only those
	         // already added.
	         mLogger.warn("CSException retrieving analytics credentials: " + e);
	     }
	     
	     // params always holds startdate and enddate, plus any credentials added above.
	     String reportUrl = site.getAnalytics().getReportUrl(reportId, params);
	         
	     // the report URL may carry the user's credentials, so it is not logged
	     mLogger.debug("Got reportUrl for reportId " + reportId);
	
	     

         // Populate the request attributes for entry into JSP
         request.setAttribute(BEAN_REPORT_LIST, reports);
         request.setAttribute(BEAN_START_DATE, startDate);
         request.setAttribute(BEAN_END_DATE, endDate);
         request.setAttribute(BEAN_REPORT_ID, reportId);
         request.setAttribute(BEAN_REPORT_URL, reportUrl);
         
	     // The same BeanList is stored on the form as well as in the request.
	     reportsForm.setReports(reports);
	     // finished loading report
	     
	     
	
	     // save current method
	     reportsForm.setMethod(method);
	     
	     return mapping.findForward(TARGET_SHOW_REPORT);
	 }
}
