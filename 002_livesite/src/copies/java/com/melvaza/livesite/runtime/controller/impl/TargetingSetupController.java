package com.melvaza.livesite.runtime.controller.impl;

import com.melvaza.livesite.common.web.ContextRedirectForwardAction;
import com.melvaza.livesite.common.web.CookieUtils;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.ClientTime;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.impl.BaseUserSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller used during the page composition processing to drop a cookie with the time offset and redirect back to the original page.
 * <p>
 * If the time offset has already been determined, this is skipped.
 * <p>
 * This controller uses the Asp targeting page instead, if you are using .Net.
 * <p>
 * The redirect page is intended to be called and then immediately redirected back to the page that initiated it.
 * <p>
 * No page parameters are appended to the url, therefore the redirect scripts must retrieve the parameters from the request.
 * <p>
 * 
 */
public class TargetingSetupController {
    /** The cookie name that the information is saved to */
    public static final String COOKIE_NAME_TIME_OFFSET = "iwTargetingTimeOffset";

    /** The default jsp redirect page url */
    protected static final String DEFAULT_JSP_URL = "/iw/targeting/timeOffset.jsp";

    /** The default asp redirect page url */
    protected static final String DEFAULT_ASP_URL = "/iw/targeting/TimeOffset.aspx";

    /**
     * The parameter containing the redirect page
     */
    protected static final String PARAM_URL = "timeOffsetRedirectUrl";

    /**
     * The parameter containing the path to the javascript file to calculate and drop a cookie with the time offset
     */
    protected static final String PARAM_SCRIPT_PATH = "timeOffsetScriptPath";
    /**
     * The default path to the javascript file to calculate and drop a cookie with the time offset
     */
    protected static final String DEFAULT_SCRIPT_PATH = "iwov-resources/scripts/targeting/date-time.js";

    /** The request attribute containing the path to the script that drops the cookie */
    public static final String REQUEST_ATTRIBUTE_SCRIPT_PATH = TargetingSetupController.class.getName() + ".REQUEST_ATTRIBUTE_SCRIPT_PATH";

    /** Logger */
    protected final Log mLogger = LogFactory.getLog(getClass());

    /**
     * Redirects to a page which immediately redirects back to this page to setup the time offset
     * <p>
     * If the iwTargetingTimeOffset cookie exists or the page is the targeting redirect page, null is returned
     * <p>
     * 
     * @param context
     *            The context
     * 
     * @return The redirect action
     */
    public ForwardAction timeOffset(RequestContext context) {
        try {
            if (context.isPreview()) {
                mLogger.debug("Skipping redirect during Preview.");
                return null;
            }

            // Check the session time offset.
            ClientTime clientTime = context.getSession().getClientTime();
            if (clientTime != null) {
                mLogger.debug("Skipping redirect because the time-offset is already in the session: " + clientTime);
                return null;
            }

            // get the url to redirect to
            String cookieDropUrl = context.getParameterString(PARAM_URL);
            if (cookieDropUrl == null) {
                if (AspHelper.getInstance(context).isDotNet(context)) {
                    cookieDropUrl = DEFAULT_ASP_URL;
                } else {
                    cookieDropUrl = DEFAULT_JSP_URL;
                }
            }

            // See if we were referred from the page that checks the cookie
            String refererUrl = context.getRequest().getHeader("referer");
            if (refererUrl != null && refererUrl.indexOf(cookieDropUrl) != -1) {
                mLogger.debug("Skipping redirect from the redirect page: " + refererUrl);
                return null;
            }

            // Check to see if we've already dropped the cookie but the session user was reloaded
            String timeOffsetCookie = CookieUtils.getValue(context.getRequest(), COOKIE_NAME_TIME_OFFSET);
            if (timeOffsetCookie != null) {
                mLogger.debug("Skipping redirect because we already have the time-offset cookie: " + timeOffsetCookie);
                // set into the session
                ((BaseUserSession) context.getSession()).setClientTime(new ClientTime(Long.valueOf(timeOffsetCookie)));
                return null;
            }

            // Prefix the script path with the context path
            String contextPath = context.getRequest().getContextPath();
            String scriptPath = context.getParameterString(PARAM_SCRIPT_PATH, DEFAULT_SCRIPT_PATH);
            scriptPath = contextPath + (contextPath.endsWith("/") ? "" : "/") + scriptPath;
            context.getRequest().setAttribute(REQUEST_ATTRIBUTE_SCRIPT_PATH, scriptPath);

            mLogger.debug("Redirecting to page: " + cookieDropUrl + ", using time-offset javascript: " + scriptPath);

            return new ContextRedirectForwardAction(cookieDropUrl, false);
        } catch (Exception e) {
            mLogger.error("Error calculating browser time offset.", e);
            return null;
        }
    }
}
