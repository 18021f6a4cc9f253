/*
 * Turns a FullUrlTarget into an HTTP 302 redirect. execute casts the response to
 * HttpServletResponse and sends the target's string form as the redirect location. toElement adds
 * a URLRedirect flag to the XML element that the base class builds.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;

import java.io.IOException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * Extends the BaseForwardAction class to return an HTTP 302 redirect
 * to the target URL.
 */
public class Http302ForwardAction extends BaseForwardAction<FullUrlTarget>
{
  public Http302ForwardAction(FullUrlTarget url)
  {
    super(url);
  }

  /**
   * Sends a 302 redirect to the specified URL.
   *
   * @return true if redirected successfully.
   */
  public boolean execute(final ServletRequest request, final ServletResponse response)
  {
    // This stays false only until sendRedirect returns, and every failure path throws, so a caller
    // sees either true or an exception.
    boolean redirected = false;
    try
    {
      if (mLogger.isDebugEnabled())
      {
        mLogger.debug("Attempting to redirect to: " + mTarget);
      }

      if (mTarget == null)
      {
        // This is thrown inside the try but is not an IOException, so it propagates unwrapped.
        throw new IllegalStateException("Can not redirect to null URL.");
      }

      // A response that is not an HttpServletResponse fails this cast with a ClassCastException.
      final HttpServletResponse httpResponse = (HttpServletResponse)response;
      httpResponse.sendRedirect(mTarget.toString());

      redirected = true;
    }
    catch (final IOException e)
    {
      throw new RuntimeException("Error while executing full redirect to URL: " + mTarget + ", message: " + e.getMessage(), e);
    }

    return redirected;
  }

  public Element toElement(String elementName)
  {
    Element element = super.toElement(elementName);
    // This marks the serialized action as an external redirect, in addition to the Class attribute
    // and CDATA target set by the base class.
    element.addAttribute("URLRedirect", "true");
    return element;
  }
}
