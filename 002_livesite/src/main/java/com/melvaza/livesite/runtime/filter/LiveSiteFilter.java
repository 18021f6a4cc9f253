/*
 * A Spring DelegatingFilterProxy subclass whose doFilter sends every request to the LiveSite
 * rendering manager instead of delegating. It wraps the request in a LiveSiteRequest, gets a
 * request context from the injected RenderingConfig, stores the filter chain on that context, and
 * then renders. initFilterBean logs a version string at debug level before the normal proxy setup.
 */
package com.melvaza.livesite.runtime.filter;

import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.filter.DelegatingFilterProxy;

public class LiveSiteFilter extends DelegatingFilterProxy
{

   public static final String BEAN_ID = "runtime.filter.LiveSiteFilter";

   protected Log mLogger = LogFactory.getLog(getClass());
   /**
    * This must be set through setRenderingConfig before the first request, or doFilter fails on
    * null.
    */
   protected RenderingConfig mRenderingConfig;

   public RenderingConfig getRenderingConfig()
   {
      return mRenderingConfig;
   }

   public void setRenderingConfig(RenderingConfig renderingConfig)
   {
      mRenderingConfig = renderingConfig;
   }

   @Override
   protected void initFilterBean() throws ServletException
   {
      if (mLogger.isDebugEnabled())
      {
         mLogger.debug(StylesheetWrapper.getVersion());
      }
      super.initFilterBean();
   }

   public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws ServletException,
                                                                    IOException
   {
      // Set first, because the servlet request encoding only applies to parameters that have not
      // yet been read.
      pRequest.setCharacterEncoding("UTF-8");
      BaseRequestContext brc = mRenderingConfig.getRequestContext(new LiveSiteRequest((HttpServletRequest)pRequest),
            (HttpServletResponse)pResponse);
      ((RuntimeRequestContext)brc).setChain(pChain);
      try
      {
         // The context holds the chain, so rendering can pass the request on; the cast needs the
         // config to return a RuntimeRequestContext.
         mRenderingConfig.getRenderingManager().render(brc);
      }
      catch (ServletException e)
      {
         throw e;
      }
      catch (IOException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new ServletException("Unable to render", e);
      }
   }

}
