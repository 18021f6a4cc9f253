/*
 * JSON-capable form carrying a report id, a start and end date, a vpath and a list of reports.
 * reset clears the three report parameters, toString lists them after the base description, and
 * getJsonConfig names only those three, so vpath and reports are left out of that config.
 */
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.common.web.form.BaseJsonForm;
import com.melvaza.livesite.json.JsonConfig;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WebtrendsSiteReportsForm extends BaseJsonForm {
	
	private static final long serialVersionUID = 1L;

	/**
	 * String fields start as empty strings, not null.
	 */
	private String mStartDate = "";
	
	private String mEndDate = "";
	
	private String mReportId = "";
	
	private String mVpath = "";
	
	/**
	 * Raw, untyped list; starts empty, and setReports replaces the reference.
	 */
	private List mReports = new ArrayList();
	
	public void reset( HttpServletRequest request ) {
		// The base reset runs first; mVpath and mReports are not touched here.
		super.reset( request );
		mStartDate = "";
		mEndDate = "";
		mReportId = "";
	}
	
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append( super.toString() );
		buff.append( "mStartDate [" + mStartDate + "]\n" );
		buff.append( "mEndDate [" + mEndDate + "]\n" );
		buff.append( "mReportId [" + mReportId + "]\n" );
		return buff.toString();
	}
	
	protected JsonConfig getJsonConfig() {
		JsonConfig config = new JsonConfig();
		config.allow( "startDate" );
		config.allow( "endDate" );
		config.allow( "reportId" );
		return config;
	}
	
	public String getEndDate() {
		return mEndDate;
	}

	public void setEndDate( String endDate ) {
		mEndDate = endDate;
	}

	public String getReportId() {
		return mReportId;
	}

	public void setReportId( String reportId ) {
		mReportId = reportId;
	}

	public String getStartDate() {
		return mStartDate;
	}

	public void setStartDate( String startDate ) {
		mStartDate = startDate;
	}

	public List getReports() {
		return mReports;
	}

	public void setReports( List reports ) {
		mReports = reports;
	}

	public String getVpath() {
		return mVpath;
	}

	public void setVpath( String vpath ) {
		mVpath = vpath;
	}
	
}
