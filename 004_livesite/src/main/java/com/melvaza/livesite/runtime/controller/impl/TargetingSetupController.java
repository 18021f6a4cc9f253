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
 * Targeting Controller that determines the timezone offset of the client
 * browser and sets the calculated value in the users session for future 
 * use in targeting date and time rules.
 * Use of this class is optional.
 *
 */
public class TargetingSetupController {

	/**
	 * The name of the cookie that stores the client time offset.
	 */
	public static final String COOKIE_NAME_TIME_OFFSET = "iwTargetingTimeOffset";
	
	/**
	 * These defaults apply only when timeOffsetRedirectUrl is not set; the ASP page is chosen for
	 * .NET requests.
	 */
	protected static final String DEFAULT_JSP_URL = "/iw/targeting/timeOffset.jsp";
	protected static final String DEFAULT_ASP_URL = "/iw/targeting/TimeOffset.aspx";
	
	protected static final String PARAM_URL = "timeOffsetRedirectUrl";
	
	/**
	 * Parameter for the js to inject the time offset cookie.
	 */
	protected static final String PARAM_SCRIPT_PATH = "timeOffsetScriptPath";
	
	/**
	 * The default js path
	 */
	protected static final String DEFAULT_SCRIPT_PATH = "iwov-resources/scripts/targeting/date-time.js";
	
	/**
	 * The request attribute to set the context relative js path to
	 */
	public static final String REQUEST_ATTRIBUTE_SCRIPT_PATH = TargetingSetupController.class.getName() +
		".REQUEST_ATTRIBUTE_SCRIPT_PATH";

	protected final Log mLogger = LogFactory.getLog(getClass());
	
	/**
	 * Controller that redirects the user (once), to a page that 
	 * gets the time-offset from a client-side javascript and redirects 
	 * back to the original page. The offset is stored in a cookie. 
	 * Once the cookie has been set, the user will be non-redirected.
	 *  
	 * @return null to allow the recursion to continue, or a ForwardAction
	 * of type @link{context redirect} to hide the redirect
	 */
	public ForwardAction timeOffset(RequestContext context) {
		try {
			// Do we need to redirect?
			// 1)Not OK if we are in preview mode
			if (context.isPreview()) {
				mLogger.debug("Skipping redirect during Preview.");
				return null;
			}
			// 2)Not OK if we have ClientTime object in the session
			ClientTime clientTime = context.getSession().getClientTime();
			// A ClientTime in the session means the offset is known, so this request needs no
			// redirect and no cookie read.
			if (clientTime != null) {
				mLogger.debug("Skipping redirect because the time-offset is already in the session: " + clientTime);
				return null;
			}
			
			// 3)Not OK if we are coming back from the redirect page.
			String cookieDropUrl = context.getParameterString(PARAM_URL);
			if (cookieDropUrl == null) {
				if (AspHelper.getInstance(context).isDotNet(context)) {
					cookieDropUrl = DEFAULT_ASP_URL;
				} else {
					cookieDropUrl = DEFAULT_JSP_URL;
				}
			}
			// This check comes before the cookie check. A request returning from the drop page is
			// therefore not redirected again, and its cookie is not copied into the session on
			// that request.
			String refererUrl = context.getRequest().getHeader("referer");
			// This is a substring match on the referer, so any referer containing the drop URL
			// stops the redirect loop.
			if (refererUrl != null && refererUrl.indexOf(cookieDropUrl) != -1) {
				mLogger.debug("Skipping redirect from the redirect page: " + refererUrl);
				return null;
			}
			
			// 4)Not OK if we have the cookie.
			String timeOffsetCookie = CookieUtils.getValue(context.getRequest(), COOKIE_NAME_TIME_OFFSET);
			if (timeOffsetCookie != null) {
				mLogger.debug("Skipping redirect because we already have the time-offset cookie: " +timeOffsetCookie );
				// use the cookie to restore the state.
				((BaseUserSession)context.getSession()).setClientTime(new ClientTime(Long.parseLong(timeOffsetCookie)));
				return null;
			}
			
			//TODO: assetize this into context.
			String contextPath = context.getRequest().getContextPath();
			String scriptPath = context.getParameterString(PARAM_SCRIPT_PATH, DEFAULT_SCRIPT_PATH);
			// context path always begins with a slash and may or may not be an empty string
			scriptPath = contextPath + (contextPath.endsWith("/")?"":"/") + scriptPath;
			// This is a request attribute, so only code running in this same request can read it.
			context.getRequest().setAttribute(REQUEST_ATTRIBUTE_SCRIPT_PATH,scriptPath);
			// 5)We carry on...
			mLogger.debug("Redirecting to page: "+cookieDropUrl + ", using time-offset javascript: "+scriptPath);
			return new ContextRedirectForwardAction(cookieDropUrl,false);
		} catch (Exception e) {
			mLogger.error("Error calculating browser time offset.",e);
			// dont let this error bubble up the call stack, for example... 
			// we may be trying to render css.
			return null;
		}
	}
}
