/*
 * Performs a server-side forward. execute asks the request for a dispatcher on the target's
 * context-relative path and forwards the same request and response to it, returning true or
 * throwing.
 */
package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Makes internal forwards to a context-relative path using the request dispatcher.
 */

public class RequestDispatcherForwardAction extends BaseForwardAction<ContextRelativeTarget>
{
  public RequestDispatcherForwardAction(ContextRelativeTarget contextRelativePath)
  {
    super(contextRelativePath);
  }


  public boolean execute(final ServletRequest request, final ServletResponse response)
  {
    boolean forwarded = false;
    // The dispatcher is obtained outside the try, so failures here are not wrapped.
    final RequestDispatcher dispatcher = request.getRequestDispatcher(mTarget.toString());
    try
    {
      dispatcher.forward(request, response);
      forwarded = true;
    }
    catch (final Exception e)
    {
      // A checked ServletException or IOException from forward, or any runtime exception, comes
      // out as a RuntimeException with the target in its message.
      throw new RuntimeException("Error while forwarding to URL: " + mTarget + ", message: " + e.getMessage(), e);
    }
    return forwarded;
  }

}
