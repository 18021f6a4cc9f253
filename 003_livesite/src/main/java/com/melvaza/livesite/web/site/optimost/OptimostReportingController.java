/*
 * Spring controller that answers /optimost/reporting/waveReport by turning the form's wave id into
 * a report URL. getReportingUrl fills a template held in mWaveSummaryReportUrl by swapping the
 * {{HOST}} token for mReportingHost and the {{ID}} token for the URL-encoded id. Both properties
 * come only through their setters and must be set before a request, since a null template or host
 * makes the replace calls throw NullPointerException. The handler returns the URL string itself,
 * which Spring MVC takes as the view name.
 */
package com.melvaza.livesite.web.site.optimost;

import com.melvaza.livesite.web.LivesiteController;
import com.melvaza.livesite.web.site.form.OptimostReportingForm;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/optimost/reporting")
public class OptimostReportingController extends LivesiteController {

	protected String mWaveSummaryReportUrl;
	
	protected String mReportingHost;
	
	@RequestMapping("/waveReport")
	public String waveReport(@ModelAttribute("reportingForm") OptimostReportingForm reportingForm, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		String url="";
		
		String id = reportingForm.getId();
		// isNotEmpty is false for both null and "", so either ends in the IllegalArgumentException
		// below.
		if( StringUtils.isNotEmpty(id) ) {
			// URLEncoder uses form encoding: id "w 7" becomes "w+7", and with template
			// "{{HOST}}/wave/{{ID}}" and host "rpt" the result is "rpt/wave/w+7".
			url = getReportingUrl( getWaveSummaryReportUrl(), URLEncoder.encode( id, "UTF-8" ) );
			if( mLogger.isDebugEnabled() ) {
				mLogger.debug( "waveReport: wave id: " + id );
				mLogger.debug( "waveReport: wave summary report url: " + url );
			}
		} else {
			throw new IllegalArgumentException( "Missing required parameter: id.  Unable to display wave report." );
		}
		return url;
	}
	
	/**
	 * Internal helper that builds the reporting URL from the specified {@code reportingHost},
	 * URL template, and {@code id}.
	 * 
	 * @param tokenizedUrl
	 * @param id
	 * @return The complete reporting url for the specified id.
	 */
	protected String getReportingUrl( String tokenizedUrl, String id ) {
		String host = getReportingHost();
		// replace swaps every occurrence of each token, host first, then id.
		String url = tokenizedUrl.replace("{{HOST}}", host).replace("{{ID}}", id);
		if( mLogger.isDebugEnabled() ) {
			mLogger.debug( "getReportingUrl: reportingHost: " + host + ", id: " + id + ", tokenizedUrl: " + tokenizedUrl);
			mLogger.debug( "getReportingUrl: reportingUrl: " + url );
		}
		return url;
	}
	
	/**
	 * @return the waveSummaryReportUrl
	 */
	public String getWaveSummaryReportUrl() {
		return mWaveSummaryReportUrl;
	}
	/**
	 * @param waveSummaryReportUrl the waveSummaryReportUrl to set
	 */
	public void setWaveSummaryReportUrl(String waveSummaryReportUrl) {
		this.mWaveSummaryReportUrl = waveSummaryReportUrl;
	}
	/**
	 * @return the reportingHost
	 */
	public String getReportingHost() {
		return mReportingHost;
	}
	/**
	 * @param reportingHost the mReportingHost to set
	 */
	public void setReportingHost(String reportingHost) {
		this.mReportingHost = reportingHost;
	}
}
