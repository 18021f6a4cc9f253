package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.XmlEmittable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ParameterHash extends Hashtable implements XmlEmittable {
  /** Serial Version UID */
  private static final long serialVersionUID = 1L;

  /** The unique component id key */
  public static final String COMPONENT_ID_KEY = "iw-ls-component-id";
  /** The name of the page key */
  public static final String PAGE_NAME_KEY = "iw-ls-page-name";
  /** The key under which the request headers are stored */
  public static final String REQUEST_HEADERS = "RequestHeaders";
  /** QueryString component id */
  public static final String QS_COMPONENT_ID = "componentID";
  /** QueryString submit form */
  public static final String QS_SUBMIT_FORM = "submit";
  /** QueryString method */
  public static final String QS_METHOD = "Method";
  /** QueryString object */
  public static final String QS_OBJECT = "Object";
  /** QueryString scope */
  public static final String QS_SCOPE = "Scope";

  /** This is the initialized site name */
  private String mSiteName = "";

  /** This is the initialized page name */
  private String mPageName = "";

  /** True if this hash is submitting a form */
  private boolean mSubmitForm = false;

  /**
   * Create a new parameter hash
   */
  public ParameterHash() {
    super();
  }

  /**
   * Instantiate a parameter hash from a passed hash
   * @param hash
   *
   * @return a new parameter hash
   */
  public static ParameterHash create(ParameterHash hash) {
    ParameterHash hashParams = new ParameterHash();
    hashParams.putAll(hash);

    hashParams.mSiteName = hash.mSiteName;
    hashParams.mPageName = hash.mPageName;
    hashParams.mSubmitForm = hash.mSubmitForm;

    return hashParams;
  }

  /**
   * Parse the request parameters to obtain the query string parameters
   *
   * @param request HTTP servlet request
   */
  public void parseHttpServetRequest(HttpServletRequest request) {
    parseAll(request.getParameterMap());
    put(REQUEST_HEADERS, new RequestHeaders(request));
  }

  /**
   * Copy constructor
   *
   * @param other ParameterHash
   */
  public ParameterHash(final ParameterHash other) {
    super(other);
    this.mPageName = other.mPageName;
    this.mSiteName = other.mSiteName;
    this.mSubmitForm = other.mSubmitForm;
  }

  /**
   * Create a parameter hash from the entries of the given map.
   *
   * @param params
   */
  public ParameterHash(Map params) {
    super();
    parseAll(params);
  }

  /**
   * Flatten the given map into this hash: single values become Strings,
   * multiple values become a list
   *
   * @param params
   */
  public void parseAll(Map params) {
    if (null==params)
      return;

    for(Iterator i=params.keySet().iterator(); i.hasNext(); ) {

      String key = (String)i.next();
      Object obj = params.get(key);

      String[] values = null;
      if (obj instanceof String[]) {
        values = (String[])obj;
      }
      else if (obj instanceof String) {
        values = new String[] { (String)obj };
      }
      else {
        put(key, obj);
        continue;
      }

      if (0==values.length) {
        put(key, "");
      }
      else if (1==values.length) {
        put(key, values[0]);
        if (0 == values[0].length()) {
          // empty values are kept as they are
        }
      }
      else {
        put(key, Arrays.asList(values));
      }
    }
  }

  /**
   * this is a method to do just two things:
   * 1) fill in missing ParameterHash keys with declared init params
   * 2) don't overwrite existing ParameterHash values
   *
   *
   * @param params hash of key/value pairs
   */
  public void setInitParams(Map params) {
    for(Iterator i=params.keySet().iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      if (!containsKey(key)) {
        put(key, params.get(key));
      }
    }
  }

  /**
   * Method clear.  call the superclass clear, and reset this hash's
   * 'state' variables
   */
  public synchronized void clear() {
    super.clear();

    mSubmitForm = false;

    put(PAGE_NAME_KEY, mPageName);
  }

  /**
   * Set the site name; null is ignored.
   *
   * @param siteName site name
   */
  public void setSiteName(String siteName) {
    if (null!=siteName) {
      mSiteName = siteName;
    }
  }

  /**
   * Find the site name
   *
   * @return The name of the site
   */
  public String getSiteName() {
    return mSiteName;
  }

  /**
   * Return the page name
   *
   * @return The page name
   */
  public String getPageName() {
    return mPageName;
  }

  /**
   * Set the page name
   *
   * @param pageName  the name of the page
   */
  public void setPageName(String pageName) {
    if (null!=pageName) {

      mPageName = pageName;

      put(PAGE_NAME_KEY, pageName);
    }
  }

  /**
   * Check if submitting
   *
   * @return true if a form can be submitted
   */
  public boolean isSubmitForm() {
    return mSubmitForm;
  }

  /**
   * Set the form to be submitted
   *
   * @param submitForm true when form is submitted
   */
  public void setIsSubmitForm(boolean submitForm) {
    mSubmitForm = submitForm;
  }

  /**
   * Return a String buffer describing the state of the object
   *
   * @see java.lang.Object#toString()
   *
   * @return A string description of the parameters
   */
  public String toString() {

    StringBuffer buff = new StringBuffer();
    buff.append(getClass().getName()).append("<br/>\n");

    buff.append("mSubmitForm[" + mSubmitForm + "]<br/>\n");

    buff.append("mSiteName[" + mSiteName + "]<br/>\n");
    buff.append("mPageName[" + mPageName + "]<br/>\n");

    buff.append(super.toString());
    return buff.toString();
  }

  /**
   * Render this Parameter Hash to XML
   *
   * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
   *
   * @return The XML representation as an Element
   */
  public Element toElement() {
    return toElement("Parameters");
  }

  /**
   * Render this Parameter Hash to a XML element with the given name
   *
   * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement(java.lang.String)
   *
   * @param elementName
   *
   * @return The XML representation as an Element
   */
  public Element toElement(String elementName) {
    Element eParameters = super.toElement(elementName);

    eParameters.addElement("SubmitForm").addText(Boolean.toString(mSubmitForm));
    eParameters.addElement("SiteName").addText(StringUtils.defaultString(mSiteName, "null"));
    eParameters.addElement("PageName").addText(StringUtils.defaultString(mPageName, "null"));

    return eParameters;
  }
}
