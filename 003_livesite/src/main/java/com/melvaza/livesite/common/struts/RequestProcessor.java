package com.melvaza.livesite.common.struts;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RequestProcessor is a centralized point of control for any request.
 * Before processing it logs the character encoding and the request
 * parameters at debug level.
 */

public class RequestProcessor extends org.apache.struts.action.RequestProcessor{
	
    protected final Log mLogger = LogFactory.getLog(this.getClass());

	/**
	 * Only logs, at debug level. For a multi-valued parameter only the first value is shown.
	 * Always returns true, so processing continues.
	 */
	protected boolean processPreprocess( HttpServletRequest request, HttpServletResponse response) {
		if(mLogger.isDebugEnabled()){
			mLogger.debug("character encoding [" + request.getCharacterEncoding() + "]");
			for(Enumeration e = request.getParameterNames(); e.hasMoreElements();){
				String p = (String)e.nextElement();
				mLogger.debug("parameter name [" + p + "] = [" + request.getParameter( p ) + "]");
			}
		}
		return true;
	}
}
