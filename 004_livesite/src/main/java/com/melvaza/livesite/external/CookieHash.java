package com.melvaza.livesite.external;

import com.melvaza.livesite.common.util.Hashtable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;

import javax.servlet.http.Cookie;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The cookies of a request, keyed by cookie name. When a name is sent twice, the first cookie is kept.
 */
public class CookieHash extends Hashtable {

  /**
   * DEFAULT XML EMIT NODE
   */
  public static final String ELEMENT = "Cookies";

  static final long serialVersionUID = 1L;

  public CookieHash() {
    super();
  }

  /**
   * @param cookies the cookies of a request; may be null when the request carries none
   */
  public CookieHash(final Cookie[] cookies) {
    super();
    if (cookies != null) {
      for (int i = 0; i < cookies.length; i++) {
        if (!containsKey(cookies[i].getName())) {
          put(cookies[i].getName(), cookies[i]);
        }
      }
    }
  }

  /**
   * @return the cookie of that name, or null
   */
  public Cookie getCookie(final String name) {
    return (Cookie) get(name);
  }

  /**
   * @return the value of the cookie of that name, or null
   */
  public String getValue(final String name) {
    Cookie cookie = getCookie(name);
    return (cookie == null) ? null : cookie.getValue();
  }

  public Element toElement() {
    return toElement(ELEMENT);
  }

  public Element toElement(final String elementName) {
    Element element = DocumentHelper.createElement(elementName);
    element.addAttribute("Class", getClass().getName());
    Object[] names = getSortedKeys();
    for (int i = 0; i < names.length; i++) {
      element.add(XmlEmittableUtils.toElement("Cookie", getCookie((String) names[i])));
    }
    return element;
  }
}
