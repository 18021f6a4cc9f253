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
 * Utility class for building the context XML for a request.
 */
public class ContextXmlBuilder extends XmlBuilder
{

  /**
   * Builds the context XML for the request.
   * 
   * @param context
   *          The request context
   * @return The root element
   */
  public Element build(RequestContext context)
  {
    // Sections are added in a fixed order: request attributes, parameters, cookies, headers, then
    // session.
    Element contextElement = newElement("context");

    // An exception from any section is serialized into the context element. Sections finished
    // before it stay, so the output may be partial.
    try
    {
      // process request
      Element requestElement = contextElement.addElement("request");
      addAttributes(requestElement, context.getRequest());
      addParameters(requestElement, context.getRequest());
      addCookies(requestElement, context.getRequest());
      addHeaders(requestElement, context.getRequest());

      // process session
      Element sessionElement = contextElement.addElement("session");
      addAttributes(sessionElement, context.getSession());
    }
    catch (Exception e)
    {
      contextElement.add(new ExceptionSerializer(e).getElement());
    }

    return contextElement;
  }

  /**
   * Builds the header section of the request context block.
   * 
   * @param parent
   *          The parent (i.e. request) element
   * @param request
   *          The HTTP servlet request
   */
  protected void addHeaders(Element parent, HttpServletRequest request)
  {
    // create holder
    Element headers = parent.addElement("headers");

    // process headers
    for (Iterator it = new EnumerationIterator(request.getHeaderNames()); it
        .hasNext();)
    {
      String headerName = (String) it.next();

      // getHeader gives only the first value of a header that repeats.
      addNvp(headers, headerName, request.getHeader(headerName), "header");
    }
  }

  /**
   * Builds the cookie section of the request context block.
   * 
   * @param parent
   *          The parent (i.e. request) element
   * @param request
   *          The HTTP servlet request
   */
  protected void addCookies(Element parent, HttpServletRequest request)
  {
    // create holder
    Element cookies = parent.addElement("cookies");

    // requests without cookies return null
    if (request.getCookies() == null)
    {
      // The empty cookies element is still left in place so that the structure stays the same.
      return;
    }

    // process cookies
    for (int i = 0; i < request.getCookies().length; i++)
    {
      Cookie cookie = request.getCookies()[i];

      // Cookies sharing a name each get their own entry.
      addNvp(cookies, cookie.getName(), cookie.getValue(), "cookie");
    }
  }

  /**
   * Builds the session section of the request context block.
   * 
   * @param parent
   *          The parent (i.e. session) element
   * @param session
   *          The user session
   */
  protected void addAttributes(Element parent, UserSession session)
  {
    Element attributes = parent.addElement("attributes");

    // A null session still produces an empty attributes element.
    if (null != session)
    {
      List attributeNames = session.getAttributeNames();

      for (Iterator it = attributeNames.iterator(); it.hasNext();)
      {
        String attrName = (String) it.next();

        addAttribute(attributes, attrName, session.getAttribute(attrName));
      }

    }
  }

  /**
   * Builds the attribute section of the request context block.
   * 
   * @param parent
   *          The parent (i.e. request) element
   * @param request
   *          The HTTP servlet request
   */
  protected void addAttributes(Element parent, HttpServletRequest request)
  {
    Element attributes = parent.addElement("attributes");

    for (Iterator it = new EnumerationIterator(request.getAttributeNames()); it
        .hasNext();)
    {
      String attrName = (String) it.next();

      addAttribute(attributes, attrName, request.getAttribute(attrName));
    }
  }

  /**
   * Builds the parameter section of the request context block.
   * 
   * @param parent
   *          The parent (i.e. request) element
   * @param request
   *          The HTTP servlet request
   */
  protected void addParameters(Element parent, HttpServletRequest request)
  {
    Element parameters = parent.addElement("parameters");

    for (Iterator it = new EnumerationIterator(request.getParameterNames()); it
        .hasNext();)
    {
      String paramName = (String) it.next();
      // Each value becomes its own entry, so a=[x, y] gives two "parameter" entries named a.
      String[] values = request.getParameterValues(paramName);

      for (int i = 0; i < values.length; i++)
      {
        String value = values[i];

        addNvp(parameters, paramName, value, "parameter");
      }
    }
  }

}
