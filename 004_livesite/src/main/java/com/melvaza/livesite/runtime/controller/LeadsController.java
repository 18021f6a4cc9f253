/*
 * Builds a one-lead list from form parameters and posts it to the createList action on this same
 * server. The call carries the caller's IWAUTH cookie, so it runs as the same user. Nothing is
 * done when the context is in runtime mode. Success or failure is only logged, and every path
 * returns null, so no navigation results.
 */
package com.melvaza.livesite.runtime.controller;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.sharedutils100.http.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class LeadsController {
	private static final transient Log LOGGER = LogFactory
			.getLog(LeadsController.class);
	   /**
	    * Appended to the origin built by getServerOrigin to form the target URL.
	    */
	   private static final String APIURL="/iw-teamsite/action/createList";
	   private static final String IWAUTH="IWAUTH";
	   private static final String NAME="Name";
	   private static final String DESCRIPTION="Description";
	   private static final String FIRSTNAME="FirstName";
	   private static final String LASTNAME="LastName";
	   private static final String DOB="DOB";
	   private static final String EMAIL="Email";
	   private static final String TWITTER="Twitter";
	   private static final String DEFAULTIMAGE = "/images/teamsite/campaigns/default-user.png";
	   /**
	    * Keys are picked by position. Indexes 0–9 name the fields of the lead object, and 10–13
	    * name the request parameters of the list. Reordering this array changes which key each
	    * value is sent under.
	    */
	   private static final String[] COLUMN_NAMES = {"firstName",
			   "lastName", "dob", "email", "twitter",
			   "image", "activate", "custom1", "custom2",
				   "creationDate", "name", "description", "active", "leads" };

	/**
	 * Leads controller
	 * 
	 * @param context {@link com.melvaza.livesite.runtime.RequestContext}
	 * @return {@link com.melvaza.livesite.common.web.ForwardAction}
	 */
	public ForwardAction save(RequestContext context) {
		LOGGER.info("Executing leads controller");
		// Only non-runtime contexts post the lead. In runtime mode the method returns before
		// reading anything.
		if(context.isRuntime()){
			return null;
		}
			HttpUtil.Response response = null;
		try {
			String host = getServerOrigin(context.getRequest());
			
			String url = host+APIURL;
			StringBuffer cookie = new StringBuffer(IWAUTH);
			cookie.append("=");
			// The value of the caller's IWAUTH cookie is copied into a Cookie header, giving a
			// string like IWAUTH=<value>.
			cookie.append(context.getCookies().getCookie(IWAUTH).getValue());
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			//LeadList properties
			String leadListName = context.getParameterString(NAME);
			String description = context.getParameterString(DESCRIPTION);
			//LeadObject properties
			String firstName=context.getParameterString(FIRSTNAME);
			String lastName=context.getParameterString(LASTNAME);
			String dob=context.getParameterString(DOB);
			String email=context.getParameterString(EMAIL);
			String twitter=context.getParameterString(TWITTER);
			
			// The creation date is stamped in the yyyy-MM-dd HH:mm:ss.SSS pattern, in the JVM's
			// default time zone.
			String creationDate = formatter.format(new Date());
			
			JSONObject obj = new JSONObject();
	    	obj.put(COLUMN_NAMES[0], firstName);
	    	obj.put(COLUMN_NAMES[1], lastName);
	    	obj.put(COLUMN_NAMES[2], dob);
	    	
	    	obj.put(COLUMN_NAMES[3], email);
	    	obj.put(COLUMN_NAMES[4], twitter);
	    	// The image is fixed to the default, activate is true and both custom fields are
	    	// empty, whatever the form sent.
	    	obj.put(COLUMN_NAMES[5], DEFAULTIMAGE);
	    	obj.put(COLUMN_NAMES[6], true);
	    	obj.put(COLUMN_NAMES[7], "");
	    	obj.put(COLUMN_NAMES[8], "");
	    	obj.put(COLUMN_NAMES[9], creationDate);          	

	    	JSONArray  leads = new JSONArray();
	    	// The list always holds exactly this one lead.
	    	leads.put(obj);
	    	
	    	Map<String, String> params = new HashMap<String, String>();
	    	params.put(COLUMN_NAMES[10], leadListName);
	    	params.put(COLUMN_NAMES[11], description);
	    	params.put(COLUMN_NAMES[12], "true");
	    	// The leads travel as one JSON array string, for example [{"firstName":"A",...}], and
	    	// "active" as the text "true".
	    	params.put(COLUMN_NAMES[13],leads.toString());
	    	Map<String, String> headers = new HashMap<String, String>();
	    	headers.put("Cookie", cookie.toString());
		
        	HttpUtil instance = HttpUtil.getInstance();
        	// HTTPRequestParameters is an inner class, so it is created through an HttpUtil
        	// instance with instance.new.
        	HttpUtil.HTTPRequestParameters requestParameters=instance.new HTTPRequestParameters();
			requestParameters.setHeaders(headers);
			requestParameters.setParameters(params);
			requestParameters.setURL(url);
			response = HttpUtil.getInstance().fetchPostResponse(requestParameters);
			
			// Only status 200 counts as success. Any other status is logged as an error and is not
			// thrown.
			if (response.getStatusCode() == 200) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Leads are successfully saved into the database");
				}
			}else{
				LOGGER.error("Unable to save the Leads into database");
			}
		}	catch(Exception e){
			// Any exception from building or sending the request ends up here and is only logged.
			LOGGER.error("Unable to save lead. Error: "+e);
			}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Completed executing leads controller");
		}

		return null;
	}

	private static String getServerOrigin(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getLocalPort();
		StringBuilder origin = new StringBuilder(scheme).append("://").append(request.getLocalName());
		boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
				|| ("https".equalsIgnoreCase(scheme) && port == 443);
		// The port is appended only when it is positive and not the default for its scheme.
		if (port > 0 && !defaultPort) {
			origin.append(':').append(port);
		}
		return origin.toString();
	}

}
