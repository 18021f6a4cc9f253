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

/**
 * This is the Javabean data structure which is an abstract representation of a
 * a Webtrends site id.  It is used
 * to store Webtrends site id definitions in memory.
 */
public class WebtrendsAnalyticsSite extends AnalyticsSite implements Serializable,
        Comparable, XmlEmittable, XmlParseable {

    /**
     * Instantiate a logger that is specific to this file.
     */
    protected final transient Log mLogger = LogFactory.getLog(WebtrendsAnalyticsSite.class);
    private String mProfileId = "";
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

	public String getAccountId() {
        return mAccountId;
    }

	public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

	public String getTemplateId() {
        return mTemplateId;
    }

	public void setTemplateId(String templateId) {
        mTemplateId = templateId;
    }

    /**
     * Instantiate a new WebtrendsAnalyticsSite
     */
    public WebtrendsAnalyticsSite() {        
    }

    /**
     * Copy constructor. Copies the fields of a WebtrendsAnalyticsSite object;
     * the report list is copied, the reports themselves are shared.
     * 
     * @param other Source WebtrendsAnalyticsSite
     */
    public WebtrendsAnalyticsSite(WebtrendsAnalyticsSite other) {
        mAccountId = other.mAccountId;
        mProfileId = other.mProfileId;
        // The list is copied so that adding a report to the copy does not change the source. The
        // report objects are shared.
        mReports = new ArrayList<WebtrendsReport>(other.mReports);
        mTemplateId = other.mTemplateId;
        mServerUrl = other.mServerUrl;
    }
    
    /**
     * Adds a report into this WebtrendsAnalyticsSite
     * 
     * @param report Report to add to this site
     */
    public void addReport(WebtrendsReport report) {
        mReports.add(report);
    }

    /**
     * Gets the collection of reports in this WebtrendsAnalyticsSite
     * 
     * @return List<WebtrendsReport> 
     */
	public ArrayList getReports() {
        // This returns the live list, so changes made through it change this site.
        return mReports;
    }
    
	public WebtrendsReport getReportByName(String reportName) {
        return null;
    }

    @Override
	public void parse(Element root) {
        // A ProfileId child element is required; without one getText is called on null. Parsed
        // reports are appended to any reports already held.
        setProfileId(root.element("ProfileId").getText());

        List nl = root.selectNodes("Report");
        for (Iterator it = nl.iterator(); it.hasNext(); ) {
            Element e = (Element) it.next();
            WebtrendsReport report = new WebtrendsReport();
            report.parse(e);
            mReports.add(report);
        }
    }
    
    @Override
    public Element toElement() {
        // This uses the same name as ELEMENT.
        return toElement("WebTrendsAnalytics");
    }
            
    @Override
	public Element toElement(String elementName) {
        Element elem = DocumentHelper.createElement(elementName);

        Element profileId = elem.addElement("ProfileId");
        profileId.setText(mProfileId);

        for (Iterator it = mReports.iterator(); it.hasNext();) {
            WebtrendsReport report = (WebtrendsReport) it.next();
            // Reports are emitted in list order.
            elem.add(report.toElement());
        }

        return elem;
    }

    /**
     * Compares the ProfileIds of sites.
     *
     * @param arg0 Object to match
     * @return int
     */
    @Override
	public int compareTo(Object arg0) {
        // The order is by profile id only. Both profile ids must be non-null, and the argument
        // must be a WebtrendsAnalyticsSite or the cast throws.
        return (mProfileId.compareTo(((WebtrendsAnalyticsSite) arg0).mProfileId));
    }

	@Override
	public String getReportUrl(String reportId, Map params) {
		// The capacity is only a starting size; the builder grows as needed.
		StringBuilder reportUrlBuilder = new StringBuilder(128);
		reportUrlBuilder.append(mServerUrl);
		// A non-empty account id selects the hosted form. A null or empty one selects the local
		// form, which puts the profile id in the path.
		if (mAccountId!=null && !mAccountId.equals("")) {
			reportUrlBuilder.append(DRA_URL_BASE_HOSTED);
			reportUrlBuilder.append("?");

			// hosted reports take the account and profile as parameters
			params.put("acct", mAccountId);
			params.put("profile", mProfileId);
		}
		else {
			reportUrlBuilder.append(DRA_URL_BASE_LOCAL);
			reportUrlBuilder.append(mProfileId);
			reportUrlBuilder.append("?");
		}
		// The report id is always the first parameter after "?", so every later parameter is
		// prefixed with "&".
		reportUrlBuilder.append("report=").append(reportId);
        // The template id must not be null here. Empty means no template parameter is sent.
        if (!mTemplateId.equals("")) {
        	params.put("template", mTemplateId);
        }
        // The caller's map is written to, so it must be mutable. Its entries appear in the map's
        // own iteration order.
        params.put("dra", "0");
        // append the parameters, if any
        if (params != null && params.size()>0) {
            Iterator i = params.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                reportUrlBuilder.append("&");
                reportUrlBuilder.append(entry.getKey());
                reportUrlBuilder.append("=");
                // Keys and values are appended as their string form with no encoding, so they must
                // already be valid URL text.
                reportUrlBuilder.append(entry.getValue());
            }
        }
        
		return reportUrlBuilder.toString();
	}
	
	/**
     * Gets the ProfileId of this site.
     * 
     * @return String
     */
    public String getProfileId() {
        return mProfileId;
    }

    /**
     * Sets the ProfileId of this site.
     * 
     * @param profileId
     */
    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

	public String getServerUrl() {
        return mServerUrl;
    }

	public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }
}
