/*
 * Base controller that writes results to HTTP responses and looks up LiveSite data.
 * getJsonResponse builds the JSON reply, picking a constructor by which of key and bean are given,
 * and marks it as an error with resolved messages whenever the message map is non-empty. The
 * jsonResponse overloads write that JSON as UTF-8 and return null. getPageLocale chains getFile,
 * the globalization service and the branch configuration to produce a locale label, falling back
 * to an empty string.
 */
package com.melvaza.livesite.web;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.BusinessBranchConfig;
import com.melvaza.livesite.common.web.controller.BaseController;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.web.util.JsonResponse;
import com.melvaza.wcm.service.g11n.GlobalizationServiceFactory;
import com.melvaza.wcm.service.livesite.LiveSiteContextService;
import com.melvaza.wcm.service.livesite.LiveSiteContextServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base Livesite controller
 *
 */
public class LivesiteController extends BaseController
{
	protected static final String ESTUDIO_PARAMETER_NAME = "estudio";
	protected static final String ESTUDIO_ATTRIBUTE_NAME = "isEstudio";
	protected static final String ESTUDIO_VALUE = "true";
	/**
	 * A JSON array literal; DEFAULT_APPLICATION_TYPE is one of its two entries.
	 */
	protected static final String APPLICATION_TYPES = "[\"java\",\"dotnet\"]";

	protected static final String DEFAULT_APPLICATION_TYPE = "java";

	protected static final String LIVESISTE_EDIT_PAGE_COMMAND = "iw.livesite.edit.page";

	protected static final String ERROR_MSG_JSP = "/ccpro/common/show_msg_and_donepage";

	private static LivesiteController livesiteInstance = null;

	public static LivesiteController getInstance()
	{
		// a new instance is created on every call
		livesiteInstance = (new LivesiteController());
		return livesiteInstance;
	}

	public LiveSiteContextService getLiveSiteContext(HttpServletRequest req, HttpServletResponse res)
	{
		return LiveSiteContextServiceFactory.getInstance(req, res);
	}

	/**
	 * Writes the string unchanged and without setting a charset, unlike jsonResponse, then returns
	 * null just as the jsonResponse overloads do.
	 */
	protected String ajaxResponse(String ajaxResult, HttpServletResponse res) throws IOException
	{
		if (mLogger.isDebugEnabled())	{
			mLogger.debug("ajaxResult:\r\n" + ajaxResult);
		}
		res.getWriter().print(ajaxResult);
		return null;
	}

	public String jsonResponse(HttpServletRequest request,
			HttpServletResponse response, String responseKey, Object responseBean,
			Map<String, String> messages) throws IOException
	{
		return jsonResponse(request, response, responseKey, responseBean, messages, null);
	}

	public String jsonResponse(HttpServletRequest request,
			HttpServletResponse response, String responseKey, Object responseBean,
			Map<String, String> messages, Map<String, Object[]> argumentMap) throws IOException
	{
		JsonResponse jsonResponse = getJsonResponse(request, responseKey,
				responseBean, messages, argumentMap);

		// The encoding must be set before getWriter is called, because the servlet API ignores it
		// afterwards and the writer keeps the container default.
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		PrintWriter writer = response.getWriter();
		String json = jsonResponse.toJson();
		writer.write(json);
		return null;
	}

	public String jsonResponse(HttpServletRequest request,
			HttpServletResponse response,
			Map<String, String> messages) throws IOException
	{
		// Passes a null key and a null bean, so getJsonResponse builds the no-argument
		// JsonResponse and only the messages are added.
		return jsonResponse(request, response, null, null, messages);
	}

	public JsonResponse getJsonResponse(HttpServletRequest request,
			Map<String, String> messages)
	{
	 return getJsonResponse(request, null, null, messages, null);
	}

	public JsonResponse getJsonResponse(HttpServletRequest request,
			String responseKey, Object responseBean,
			Map<String, String> messages, Map<String, Object[]> argumentMap)
	{
		JsonResponse jsonResponse;
		// A null bean makes the key irrelevant; a bean with no key uses the single-argument
		// constructor. For example, key "page" with bean p gives JsonResponse("page", p).
		if(responseBean == null){
			jsonResponse = new JsonResponse();
		} else {
			if(responseKey == null){
				jsonResponse = new JsonResponse(responseBean);
			}else{
				jsonResponse = new JsonResponse(responseKey, responseBean);
			}
		}

		// Any non-empty map marks the response as an error. Only the map's values are used, as
		// message keys resolved by getMessage; the map's own keys are ignored. With argumentMap,
		// arguments are looked up by that message key, so the value "err.missing" takes
		// argumentMap.get("err.missing").
		if(messages != null && !messages.isEmpty()){
			jsonResponse.setStatusError();
			for (Map.Entry<String, String> messageEntry : messages.entrySet()){

				String message = null;
				if(argumentMap == null){
					message = getMessage(request, messageEntry.getValue());
				}else{
					message = getMessage(request, messageEntry.getValue(), argumentMap.get(messageEntry.getValue()));
				}
				jsonResponse.addMessages(message);
			}
		}
		return jsonResponse;
	}


	/**
	 * Nests both fields under an "error" key, so errMsg "boom" gives an object error holding
	 * message "boom" and the given stackTrace.
	 */
	protected String getErrorJson(String errMsg, String stackTrace){
		Map<String, String> errDetails = new HashMap<String, String>();
		errDetails.put("message", errMsg);
		errDetails.put("stackTrace", stackTrace);

		Map<String, Map<String, String>> errMsgMap = new HashMap<String, Map<String, String>>();
		errMsgMap.put("error", errDetails);

		return JsonUtils.toJson(errMsgMap);
	}

	protected CSSimpleFile getFile(LiveSiteContextService lsContext, String vpath) throws CSException
	{
		CSFile csFile = lsContext.getCSClient().getFile(new CSVPath(vpath));
		// Returns null both when nothing exists at the vpath and when the CSFile there is not a
		// simple file, so callers cannot tell the two cases apart.
		if(csFile != null && csFile instanceof CSSimpleFile){
			return (CSSimpleFile) csFile;
		}else{
			return null;
		}
	}

	/**
	 * Returns an empty string rather than throwing in three cases: a missing file (logged), a file
	 * with no locale, or any exception from these lookups (logged with its cause).
	 */
	public String getPageLocale(LiveSiteContextService lsContext, String vpath){
		try {
			BusinessBranchConfig businessBranchConfig = lsContext.getBusinessBranchConfig();
			CSSimpleFile file = getFile(lsContext, vpath);
			Locale targetLocale = null;
			if(file == null){
				mLogger.error("File not present in given vpath.");
				return "";
			}else{
				targetLocale = GlobalizationServiceFactory.getInstance(lsContext.getCSClient()).getLocaleOfFile(file);
			}
			if(targetLocale == null) return "";
			// Maps the file's locale through the branch configuration and returns the label of the
			// resulting display locale.
			return businessBranchConfig.getDisplayLocale(targetLocale,false).getLabel();
		} catch (Exception e) {
			mLogger.error("An error occurred while getting the locale for the file.", e);
			return "";
		}
	}
}
