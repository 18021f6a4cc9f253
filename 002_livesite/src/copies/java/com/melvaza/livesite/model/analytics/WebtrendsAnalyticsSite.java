/*
 * Holds one Webtrends analytics configuration: a profile id, an optional account id, template id
 * and server url, and a list of WebtrendsReport entries. parse and toElement carry only the
 * profile id and the reports through dom4j XML, with each report handling its own element; the
 * other fields come from setters. getReportUrl joins these fields with caller parameters into a
 * report address, picking the hosted or local form by whether an account id is set. Sites order by
 * profile id.
 */
package com.melvaza.livesite.model.analytics;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WebtrendsAnalyticsSite extends AnalyticsSite implements Serializable, Comparable, XmlEmittable, XmlParseable
{
	
	/**
	 * Transient, so the logger is left out of the serialized form.
	 */
	protected final transient Log mLogger = LogFactory.getLog(WebtrendsAnalyticsSite.class);
	
	private String mProfileId  = "";
	
	private ArrayList<WebtrendsReport> mReports = new ArrayList<WebtrendsReport>();
	
	private String mServerUrl = "";
	
	private String mTemplateId = "";
	
	private String mAccountId = "";
	
	public static final String ELEMENT = "WebTrendsAnalytics";
	
	private static final String DRA_URL_BASE_LOCAL = "wrc/bin/OnDemandWRCReport/";
	
	private static final String DRA_URL_BASE_HOSTED = "quicklogin.asp";
	
	public static final String CSPROPERTY_USERNAME = "analyticssso_username";
	
	public static final String CSPROPERTY_PASSWORD = "analyticssso_password";
	
	private static final long serialVersionUID = 2008121701L;
	
	/**
	 * Inits a 'empty' site configuration object
	 */
	public WebtrendsAnalyticsSite()
	{
		
	}
	
	/**
	 * Constructs a copy of the input WebtrendsAnalyticsSite object
	 *
	 * @param other the WebtrendsAnalyticsSite object to copy
	 */
	public WebtrendsAnalyticsSite(final WebtrendsAnalyticsSite other)
	{
		mAccountId  = other.mAccountId;
		mProfileId  = other.mProfileId;
		// Copies the list, so adding reports to one site leaves the other's list unchanged, though
		// the WebtrendsReport objects themselves are shared.
		mReports    = new ArrayList<WebtrendsReport>(other.mReports);
		mTemplateId = other.mTemplateId;
		mServerUrl  = other.mServerUrl;
	}
	
	public void addReport(final WebtrendsReport report)
	{
		mReports.add(report);
	}
	
	public ArrayList getReports()
	{
		return mReports;
	}
	
	public WebtrendsReport getReportByName(final String reportName)
	{
		return null;
	}
	
	/**
	 * Adds to whatever reports are already held, so parsing twice into one object yields both
	 * sets. The ProfileId child must exist, since getText is called directly on the lookup result.
	 */
	public void parse(final Element root)
	{
		setProfileId(root.element("ProfileId").getText());
		final List nl = root.selectNodes("Report");
		final Iterator it = nl.iterator();
		for (; it.hasNext();)
		{
			final Element e = (Element)it.next();
			final WebtrendsReport report = new WebtrendsReport();
			report.parse(e);
			mReports.add(report);
		}
	}
	
	public Element toElement()
	{
		return toElement(ELEMENT);
	}
	
	public Element toElement(final String elementName)
	{
		final Element elem = DocumentHelper.createElement(elementName);
		elem.addElement("ProfileId").setText(mProfileId);
		for (final Iterator it = mReports.iterator(); it.hasNext();)
		{
			final WebtrendsReport report = (WebtrendsReport)it.next();
			elem.add(report.toElement());
		}
		return elem;
	}
	
	/**
	 * Compares this WebtrendsAnalyticsSite with another Object by profile id.
	 *
	 * @param other the Object which is the other WebtrendsAnalyticsSite
	 * @return Returns 0 for equal, a positive value for greater than and a negative value for less-than.
	 */
	public int compareTo(final Object other)
	{
		return mProfileId.compareTo(((WebtrendsAnalyticsSite)other).mProfileId);
	}
	
	/**
	 * Writes entries into the caller's params map, which gains acct, profile, template and dra
	 * keys as they apply. For example, with server url S/, profile P and no account id, the result
	 * starts S/wrc/bin/OnDemandWRCReport/P?report=R. With account A it starts
	 * S/quicklogin.asp?report=R, and acct=A and profile=P follow among the params. Every param is
	 * then appended as &key=value in the map's iteration order.
	 */
	public String getReportUrl(final String reportId, final Map params)
	{
		final StringBuilder reportUrlBuilder = new StringBuilder(128);
		
		reportUrlBuilder.append(mServerUrl);
		if ((mAccountId != null) && !mAccountId.equals(""))
		{
			reportUrlBuilder.append(DRA_URL_BASE_HOSTED);
			reportUrlBuilder.append("?");
			params.put("acct", mAccountId);
			params.put("profile", mProfileId);
		}
		else
		{
			reportUrlBuilder.append(DRA_URL_BASE_LOCAL);
			reportUrlBuilder.append(mProfileId);
			reportUrlBuilder.append("?");
		}
		
		reportUrlBuilder.append("report=").append(reportId);
		
		if (!mTemplateId.equals(""))
		{
			params.put("template", mTemplateId);
		}
		
		params.put("dra", "0");
		if ((params != null) && (params.size() > 0))
		{
			final Iterator entryIter = params.entrySet().iterator();
			while (entryIter.hasNext())
			{
				final Map.Entry entry = (Map.Entry)entryIter.next();
				reportUrlBuilder.append("&");
				reportUrlBuilder.append(entry.getKey());
				reportUrlBuilder.append("=");
				reportUrlBuilder.append(entry.getValue());
			}
		}
		
		return reportUrlBuilder.toString();
	}
	
	public String getProfileId()
	{
		return mProfileId;
	}
	
	public void setProfileId(final String profileId)
	{
		this.mProfileId = profileId;
	}
	
	public String getServerUrl()
	{
		return mServerUrl;
	}
	
	public void setServerUrl(final String serverUrl)
	{
		this.mServerUrl = serverUrl;
	}
	
	public String getTemplateId()
	{
		return mTemplateId;
	}
	
	public void setTemplateId(final String templateId)
	{
		this.mTemplateId = templateId;
	}
	
	public String getAccountId()
	{
		return mAccountId;
	}
	
	public void setAccountId(final String accountId)
	{
		mAccountId = accountId;
	}
}
