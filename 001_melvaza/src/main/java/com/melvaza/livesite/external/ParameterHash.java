/*
 * Parameter table that also carries a site name, a page name and a submit-form flag, filled from
 * servlet request parameters or from any map. `parseAll` stores single strings as plain values and
 * multi-valued arrays as lists, and it stores empty values as "" or skips them. `setInitParams`
 * adds only keys that are missing. The page name is also kept in the table under `PAGE_NAME_KEY`,
 * and `clear` puts it back. `toElement` writes the table plus the three extra fields to XML.
 */
package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.XmlEmittable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Represents the parameter "linked hash map" with some additional functionality
 */
public class ParameterHash extends Hashtable implements XmlEmittable {

	private final Log mLogger = LogFactory.getLog(getClass());
	
    public ParameterHash() {}
    
    /**
     * Copies the entries and then the three extra fields, so the result matches what the copy
     * constructor produces.
     */
    static public ParameterHash create(ParameterHash params) {
    	ParameterHash result = new ParameterHash();
    	result.putAll(params);
    	result.mSiteName = params.mSiteName;
    	result.mPageName = params.mPageName;
    	result.mSubmitForm = params.mSubmitForm;
    	return result;
    }

	/**
	 * Headers are stored after the parameters, so a request parameter named `RequestHeaders` is
	 * overwritten.
	 */
	public void parseHttpServetRequest( HttpServletRequest request ) {
		parseAll( request.getParameterMap() );
		put( REQUEST_HEADERS, new RequestHeaders(request) );
	}
	
    public ParameterHash(ParameterHash params) {
        super(params);
        mPageName = params.mPageName;
        mSiteName = params.mSiteName;
        mSubmitForm = params.mSubmitForm;
    }

    public ParameterHash(Map params) {
        parseAll(params);
    }

    public void parseAll(Map params) {
        if (null != params) {
            Iterator i = params.keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                // Null or empty keys are skipped entirely.
                if (StringUtils.isEmpty(key)) {
                    mLogger.debug("ParameterHash:parseAll - key value is null, continuing to next entry...");
                    continue;
                }
                Object obj = params.get(key);

                mLogger.debug("ParameterHash:parseAll - key being processed: " + key);
                mLogger.debug("ParameterHash:parseAll - obj being processed for key: " + obj);

                String[] values = null;
                if (obj instanceof String[]) {
                    values = (String[])obj;
                } else if (obj instanceof String) {
                    values = new String[]{(String)obj};
                } else {
                    // Values that are neither `String` nor `String[]` are stored as given.
                    put(key, obj);
                    continue;
                }

                mLogger.debug("ParameterHash:parseAll - obj is a string or string array");
                // Examples: {} stores "", {"a"} stores "a", {""} or a single null stores nothing,
                // and {"a","b"} stores a two-element list backed by the array.
                if (0 == values.length) {
                    put(key, "");
                } else if (1 == values.length) {
                    mLogger.debug("ParameterHash:parseAll - obj value at index 0: " + values[0]);

                    if (StringUtils.isEmpty(values[0])) {
                        mLogger.debug("ParameterHash:parseAll - obj value is null, continuing to next entry...");
                        continue;
                    }
                    put(key, values[0]);
                } else {
                    put(key, Arrays.asList(values));
                }
            }
        }
    }

    /** This will just copy over the keys that don't exist yet, useful for setting default initialization params */
    public void setInitParams(Map params) {
        // Keys already present keep their values, so parsed request values override defaults;
        // `params` must not be null.
        Iterator i = params.keySet().iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            if (!containsKey(key)) {
                put(key, params.get(key));
            }
        }
    }

    //Clear the values, this also forces mSubmitForm parameter to false
    public synchronized void clear() {
        // After clearing, the page name is put back under `PAGE_NAME_KEY` so it survives. The site
        // name is only a field and never enters the table.
        super.clear();
        mSubmitForm = false;
        put(PAGE_NAME_KEY, mPageName);
    }

    public void setSiteName(String siteName) {
        // Null is ignored and the previous name is kept; `setPageName` does the same and also
        // mirrors the name into the table.
        if (null != siteName) mSiteName = siteName;
    }

    public String getSiteName() {
        return mSiteName;
    }

    public String getPageName() {
        return mPageName;
    }

    public void setPageName(String pageName) {
        if (null != pageName) {
            mPageName = pageName;
            put(PAGE_NAME_KEY, pageName);
        }
    }

    public boolean isSubmitForm() {
        return mSubmitForm;
    }

    public void setIsSubmitForm(boolean submitForm) {
        mSubmitForm = submitForm;
    }

    public String toString() {
        StringBuffer buff = new StringBuffer();
        // Each line ends with an HTML break followed by a newline.
        buff.append(getClass().getName()).append("<br/>\n");
        buff.append("mSubmitForm[" + mSubmitForm + "]<br/>\n");
        buff.append("mSiteName[" + mSiteName + "]<br/>\n");
        buff.append("mPageName[" + mPageName + "]<br/>\n");
        buff.append(super.toString());
        return buff.toString();
    }

    public Element toElement() {
        return toElement("Parameters");
    }

    public Element toElement(String elementName) {
        // Null names are written as the literal text "null", never as an empty element.
        Element base = super.toElement(elementName); //<Parameters>
        base.addElement("SubmitForm").addText(Boolean.toString(mSubmitForm));  //<SubmitForm>true|false</SubmitForm>
        base.addElement("SiteName").addText(StringUtils.defaultString(mSiteName, "null")); //<SiteName>site name</SiteName>
        base.addElement("PageName").addText(StringUtils.defaultString(mPageName, "null")); //<PageName>real page name</PageName>
        return base;
    }

    /**
     * Both names start as empty strings, not null, so `clear` puts "" under `PAGE_NAME_KEY` until
     * a page name is set.
     */
    private String mSiteName = "";
    private String mPageName = "";
    private boolean mSubmitForm = false;

    private static final long serialVersionUID = 1L;
    public static final String COMPONENT_ID_KEY = "iw-ls-component-id";
    public static final String PAGE_NAME_KEY    = "iw-ls-page-name";
    public static final String REQUEST_HEADERS = "RequestHeaders";
    public static final String QS_COMPONENT_ID  = "componentID";
    public static final String QS_SUBMIT_FORM   = "submit";
    public static final String QS_METHOD        = "Method";
    public static final String QS_OBJECT        = "Object";
    public static final String QS_SCOPE         = "Scope";
}
