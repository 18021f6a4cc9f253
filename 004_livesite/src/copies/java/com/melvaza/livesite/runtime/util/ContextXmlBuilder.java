/*
 * Turns a request context into a "context" XML element with a "request" child, which holds
 * attributes, parameters, cookies and headers, and a "session" child, which holds session
 * attributes. build creates each section in order and hands it to a helper that adds one child
 * element per name and value through the inherited addNvp and addAttribute. A failure at any step
 * stops the remaining sections.
 */
package com.melvaza.livesite.runtime.util;

import com.melvaza.livesite.dom4j.XmlBuilder;
import com.melvaza.livesite.dom4j.web.ExceptionSerializer;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.UserSession;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.iterators.EnumerationIterator;
import org.dom4j.Element;

/**
 * Builds an XML representation of the request and session of a request context.
 */
public class ContextXmlBuilder extends XmlBuilder
{

  public Element build(RequestContext context)
  {
    Element el = newElement("context");
    // Any exception while filling the tree is caught and appended as a serialized exception
    // element. The caller always gets the "context" element back, possibly with only the sections
    // added before the failure.
    try
    {
      Element req = el.addElement("request");
      addAttributes(req, context.getRequest());
      addParameters(req, context.getRequest());
      addCookies(req, context.getRequest());
      addHeaders(req, context.getRequest());
      Element session = el.addElement("session");
      // The session may be null. The UserSession overload then still adds an empty attributes
      // element, so the session section keeps the same shape.
      addAttributes(session, context.getSession());

    }
    catch (Exception e)
    {
      el.add(new ExceptionSerializer(e).getElement());
    }
    return el;
  }

  protected void addHeaders(Element parent, HttpServletRequest request)
  {
    Element headers = parent.addElement("headers");
    EnumerationIterator iterHeader = new EnumerationIterator(request.getHeaderNames());
    while (iterHeader.hasNext())
    {
      String name = (String) iterHeader.next();
      // getHeader gives only the first value of a header sent more than once, so each header name
      // appears once here.
      addNvp(headers, name, request.getHeader(name), "header");
    }
  }

  protected void addCookies(Element parent, HttpServletRequest request)
  {
    Element headers = parent.addElement("cookies");
    // getCookies() returns null when the request carries no cookies
    Cookie[] requestCookies = request.getCookies();
    // The null check sits in the loop condition, so a request with no cookies leaves an empty
    // cookies element.
    for (int i = 0; requestCookies != null && i < requestCookies.length; i++)
    {
      Cookie cookie = requestCookies[i];
      addNvp(headers, cookie.getName(), cookie.getValue(), "cookie");
    }
  }

  protected void addAttributes(Element parent, UserSession session)
  {
    Element attributes = parent.addElement("attributes");
    if (null != session)
    {
      List attributeNames = session.getAttributeNames();
      for (Iterator iterator = attributeNames.iterator(); iterator.hasNext();)
      {
        String attrName = (String) iterator.next();
        addAttribute(attributes, attrName,
                session.getAttribute(attrName));
      }
    }
  }

  protected void addAttributes(Element parent, HttpServletRequest request)

  {
    Element attributes = parent.addElement("attributes");
    EnumerationIterator iterAttr = new EnumerationIterator(request.getAttributeNames());
    while (iterAttr.hasNext())
    {
      String name = (String) iterAttr.next();
      addAttribute(attributes, name,
              request.getAttribute(name));
    }
  }


  protected void addParameters(Element parent, HttpServletRequest request)
  {
    Element parameters = parent.addElement("parameters");
    EnumerationIterator iter = new EnumerationIterator(request.getParameterNames());
    while (iter.hasNext())
    {
      String name = (String) iter.next();
      String[] values = request.getParameterValues(name);
      // Each value of a multi-valued parameter becomes its own entry under the same name. For
      // example, ?a=1&a=2 yields two "parameter" entries named a.
      for (int i = 0; i < values.length; i++)
      {
        String value = values[i];
        addNvp(parameters, name, value, "parameter");
      }
    }
  }
}
