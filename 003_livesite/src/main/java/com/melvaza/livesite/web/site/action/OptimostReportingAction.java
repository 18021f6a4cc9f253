/*
 * Builds a redirect to an external wave summary report. waveReport reads the wave id from the
 * form, URL-encodes it and hands it, with the configured tokenized URL, to getReportingUrl, which
 * puts the configured host and the id in place of the {{HOST}} and {{ID}} tokens. Both URL fields
 * are set through their setters and must be non-null before waveReport runs, since String.replace
 * throws on a null target or replacement.
 */
package com.melvaza.livesite.web.site.action;

import com.melvaza.livesite.web.LivesiteAction;
import com.melvaza.livesite.web.site.form.OptimostReportingForm;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for redirecting to Optimost reports
 */
public class OptimostReportingAction extends LivesiteAction
{

	/** summary report on the state of a wave */
	protected String mWaveSummaryReportUrl;
	/** hostname of the reporting server used for all reports coming from Optimost */
	protected String mReportingHost;

	public ActionForward waveReport(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		ActionForward fwd = null;
		OptimostReportingForm reportingForm = (OptimostReportingForm) form;
		String id = reportingForm.getId();
	
		if ( StringUtils.isNotEmpty(id) ) {
			// Encoding first keeps characters in the id from breaking the query string, e.g. "a
			// b&c" becomes "a+b%26c".
			String url = getReportingUrl(getWaveSummaryReportUrl(), URLEncoder.encode(id, "UTF-8"));
			
			if ( mLogger.isDebugEnabled() ) {
				mLogger.debug("waveReport: wave id: "+id);
				mLogger.debug("waveReport: wave summary report url: "+url);
			}
			
			// The true flag makes this a client redirect, so the browser leaves the application
			// for the report URL.
			fwd = new ActionForward(url, true);

		} else {
			// A null or empty id ends the request with an exception instead of returning a
			// forward.
			throw new IllegalArgumentException("Missing required parameter: id.  Unable to display wave report.");
		}
		
		return fwd;
	}
	
	protected String getReportingUrl(String tokenizedUrl, String id) {
		String host = getReportingHost();
		// Every occurrence of each token is replaced, and a template lacking a token is left
		// unchanged for it; the host goes in unencoded.
		String url = tokenizedUrl.replace("{{HOST}}", host).replace("{{ID}}", id);
		
		if ( mLogger.isDebugEnabled() ) {
			mLogger.debug("getReportingUrl: reportingHost: "+host+", id: "+id+", tokenizedUrl: "+tokenizedUrl);
			mLogger.debug("getReportingUrl: reportingUrl: "+url);
		}
		
		return url;
	}
	
	public String getWaveSummaryReportUrl() {
		return mWaveSummaryReportUrl;
	}
	
	public void setWaveSummaryReportUrl(String url) {
		this.mWaveSummaryReportUrl = url;
	}
	
	public String getReportingHost() {
		return mReportingHost;
	}
	
	public void setReportingHost(String host) {
		this.mReportingHost = host;
	}
}
