package com.melvaza.livesite.external;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A request object representing the request headers passed by the browser.
 *
 */
public class RequestHeaders implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String HEADER_REFERRER = "referer";    // note misspelling intentional

  protected static final String HEADER_HOST = "host";

  /** Quick dump of all the headers that could be returned of the browser. */
  private Map mHeaders = new HashMap();

  public RequestHeaders() {
  }

  /**
   * Public constructor for a copy of the request headers
   * @param request the Http Servlet request object containing the request header information
   */
  public RequestHeaders(HttpServletRequest request) {
    Enumeration e = request.getHeaderNames();
    while (e.hasMoreElements()) {
      String header = (String) e.nextElement();
      mHeaders.put(header, request.getHeader(header));
    }
  }

  /**
   * Public accessor for the referrer header
   * @return the referrer, or an empty string
   */
  public String getReferrer() {
    return getHeader(HEADER_REFERRER);
  }

  /**
   * Public accessor for the host header
   * @return the host, or an empty string
   */
  public String getHost() {
    return getHeader(HEADER_HOST);
  }

  /**
   * Public accessor for the dumped Headers
   * @return dumped Headers as a map
   */
  public Map getHeaders() {
    return mHeaders;
  }

  /**
   * Protected accessor for a header.
   * @param name identifier for the header.
   * @return value of the header.
   */
  protected String getHeader(String name) {
    if (mHeaders.containsKey(name)) {
      return (String) mHeaders.get(name);
    }
    for (Iterator i = mHeaders.keySet().iterator(); i.hasNext(); ) {
      Object key = i.next();
      if (key instanceof String && ((String) key).equalsIgnoreCase(name)) {
        return (String) mHeaders.get(key);
      }
    }
    return "";
  }

  /**
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();

    // The headers

    Object o;
    for(Iterator i=mHeaders.keySet().iterator(); i.hasNext(); ) {
      o=i.next();
      buff.append("["+o+"] = ["+mHeaders.get(o)+"]\n");
    }

    return buff.toString();
  }
}
