/*
 * Base Struts action that adds startup gating, JSON and plain-text response writers, and file and
 * locale lookups through the LiveSite context. execute refuses every request until the startup
 * servlet reports it is initialized, then hands dispatch to the parent action. The JSON helpers
 * layer on each other: jsonResponse builds its payload with getJsonResponse and writes it to the
 * response writer. Any helper that writes the response itself returns a null forward, so Struts
 * does not also forward to a page. getPageLocale uses getFile to load the repository file and then
 * asks the globalization helper for its locale.
 */
package com.melvaza.livesite.web;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.common.servlet.Startup;
import com.melvaza.livesite.common.web.action.BaseAction;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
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
 * Super class for all Struts action class for livesite.
 * 
 */
public class LivesiteAction extends BaseAction {

	protected static final String ESTUDIO_PARAMETER_NAME = "estudio";
	protected static final String ESTUDIO_ATTRIBUTE_NAME = "isEstudio";
	protected static final String ESTUDIO_VALUE = "true";

	protected LivesiteAction() {
	}

	public LiveSiteContext getLiveSiteContext(HttpServletRequest request,
			HttpServletResponse response) {
		return LiveSiteContext.getInstance(request, response);
	}

	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// if the startup servlet did not initialize, report and stop services
		if(!Startup.isInitialized()) {
			String helpText = getMessage(request, "Error.System.Startup");
			request.setAttribute(
					"com.melvaza.livesite.common.struts.ErrorBean.helpText",
					helpText);
			throw new ServletException(
					"LiveSite did not start properly (Startup Servlet failed to initialize).");
		}
		else {
			return super.execute(mapping, form, request, response);
		}
	}
	

	protected ActionForward ajaxResponse(String ajaxResult,
			HttpServletResponse response) throws IOException {
		// The debug check avoids building the concatenated string when debug logging is off, which
		// matters for large AJAX payloads.
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("ajaxResult:\r\n" + ajaxResult);
		}
		response.getWriter().print(ajaxResult);

		// A null forward tells Struts the response is already complete, so no JSP is rendered
		// after the text.
		return null;
	}

	protected ActionForward jsonResponse(HttpServletRequest request,
			HttpServletResponse response, String responseKey, Object responseBean, ActionMessages messages)
			throws IOException {
		// Passing null messages, or an empty set, yields a response that is not marked as an
		// error; the save actions use this to report success.
		JsonResponse jsonResponse = getJsonResponse(request, responseKey,
				responseBean, messages);
		response.getWriter().write(jsonResponse.toJson());
		return null;
	}

	protected ActionForward jsonResponse(HttpServletRequest request,
			HttpServletResponse response, ActionMessages messages)
			throws IOException {
		return jsonResponse(request, response, null, null, messages);
	}

	protected JsonResponse getJsonResponse(HttpServletRequest request,
			ActionMessages messages) {
		return getJsonResponse(request, null, null, messages);
	}

	/**
	 * The constructor is chosen by which arguments are null. A null bean ignores the key entirely;
	 * a bean with no key uses the single-argument form. Only a bean together with a key, such as
	 * ("verbalization", obj), uses the keyed form.
	 */
	@SuppressWarnings("unchecked")
	protected JsonResponse getJsonResponse(HttpServletRequest request,
			String responseKey, Object responseBean, ActionMessages messages) {
		JsonResponse jsonResponse;
		
		if(responseBean == null) {
			jsonResponse = new JsonResponse();
		} else if (responseKey == null) {
			jsonResponse = new JsonResponse(responseBean);
		} else {
			jsonResponse = new JsonResponse(responseKey, responseBean);
		}
	
		// Each ActionMessage key and its replacement values are resolved through the message
		// resources, and the resulting text is added in the iteration order of the message set.
		if (messages != null && !messages.isEmpty()) {
			jsonResponse.setStatusError();
			
			Iterator<ActionMessage> i = messages.get();
			while (i.hasNext()) {
				ActionMessage am = i.next();
				String message = getMessage(request, am.getKey(), am.getValues());
				jsonResponse.addMessages(message);
			}
		}
		return jsonResponse;
	}

	/**
	 * Produces a JSON object of the shape {"error": {"message": errMsg, "stackTrace":
	 * stackTrace}}; both values are inserted as given, null included.
	 */
	protected String getErrorJson(String errMsg, String stackTrace) {
		Map errDetails = new HashMap();
		errDetails.put("message", errMsg);
		errDetails.put("stackTrace", stackTrace);
		Map errMsgMap = new HashMap();
		errMsgMap.put("error", errDetails);
		return  JsonUtils.toJson(errMsgMap);
	}

	protected CSSimpleFile getFile(LiveSiteContext lsContext, String vpath)
			throws CSException {
		// The cast assumes the vpath names a simple file; any other kind of entry fails with a
		// ClassCastException here.
		return (CSSimpleFile) lsContext.getCSClient().getFile(
				new CSVPath(vpath));
	}
	
	/**
	 * Every failure path ends in an empty string. A file with no locale returns "" directly, and
	 * any exception from the lookup, the cast in getFile or the label conversion is logged and
	 * also returns "", so callers never see an exception from this method.
	 */
	public String getPageLocale(LiveSiteContext lsContext, String vpath) {
		try{
			BusinessBranchConfig businessBranchConfig = lsContext
					.getBusinessBranchConfig();
			CSSimpleFile file = getFile(lsContext, vpath);
			Locale locale = GlobalizationHelper.getInstance(
					lsContext.getCSClient()).getLocaleOfFile(file);
			if (locale == null) {
				return "";
			}
			return businessBranchConfig.getDisplayLocale(locale, false)
					.getLabel();
		} catch(Exception e){
    		mLogger.error("An error occurred while getting the locale for the file.", e);
    		return "";
    	}
	}
}
