package com.melvaza.livesite.common.web;

import com.melvaza.livesite.common.web.forward.target.ContextRelativeTarget;
import com.melvaza.livesite.common.web.forward.target.FullUrlTarget;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * ForwardAction implementation which redirects to a context-relative path. If mFullRedirect is set
 * to <code>true</code>, this will generate a full URL and do a HTTP 302 redirect. If
 * mFullRedirect is set to <code>false</code>, this will do a server-side forward to the
 * context-relative URL.
 */
public class ContextRedirectForwardAction extends BaseForwardAction<ContextRelativeTarget>
{

   private boolean mFullRedirect = false;

   public ContextRedirectForwardAction(ContextRelativeTarget contextRelativePath)
   {
      super(contextRelativePath);
   }

   public ContextRedirectForwardAction(String contextRelativePath)
   {
      this(new ContextRelativeTarget(contextRelativePath));
   }

   public ContextRedirectForwardAction(String contextRelativePath, boolean fullRedirect)
   {
      this(new ContextRelativeTarget(contextRelativePath));
      mFullRedirect = fullRedirect;
   }

   /**
    * {@inheritDoc}
    */
   public boolean execute(ServletRequest request, ServletResponse response)
   {
      if (mFullRedirect)
      {
         return new Http302ForwardAction(new FullUrlTarget((HttpServletRequest) request,
            mTarget)).execute(request, response);
      }
      else
      {
         return new RequestDispatcherForwardAction(mTarget).execute(
            request, response);
      }
   }

   /**
    * Gets the redirect flag.
    * 
    * @return A boolean value indicating if the redirection is containing a full URL or not.
    */
   public boolean getFullRedirect()
   {
      return mFullRedirect;
   }

   /**
    * {@inheritDoc}
    */
   public String toString()
   {
      return new StringBuffer().append(getClass().getName()) //
         .append("{ path: ").append(mTarget) //
         .append(", fullRedirect: ").append(mFullRedirect) //
         .append(" }") //
         .toString();
   }

   /**
    * {@inheritDoc}
    */
   public Element toElement(String elementName)
   {
      Element url = super.toElement(elementName);
      url.addAttribute("ContextRelative", "true");
      url.addAttribute("FullRedirect", Boolean.toString(mFullRedirect));
      return url;
   }
}
