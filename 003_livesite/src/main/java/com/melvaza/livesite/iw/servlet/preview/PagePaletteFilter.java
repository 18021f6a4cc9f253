/*
 * Servlet filter that renders a preview seed in edit mode. It parses the request URI with
 * SeedParser, loads the Seed through SeedDal and wraps the request and seed in a PreviewRequest.
 * It then asks the inherited rendering config for a request context, marks that context as EDIT
 * and attaches the seed and parser before handing it to the rendering manager. chain.doFilter is
 * never called, so the response is produced entirely here.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.livesite.iw.servlet.preview.seed.PreviewRequest;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.filter.LiveSiteFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The PagePaletteFilter class is the palette handler: it reads the seed named by
 * the request URI and renders it in edit mode.
 */
public class PagePaletteFilter extends LiveSiteFilter {


    /**
     * Identifier under which this filter is registered as a bean.
     */
    public static final String PALETTE_BEAN_ID = "preview.filter.PagePaletteFilter";
    protected final Log mLogger = LogFactory.getLog(this.getClass());

    /**
     * Filters the LiveSite requests and renders the requested seed
     * @param request The ServletRequest object
     * @param response The ServletResponse object
     * @param chain The FilterChain object
     */

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        
        try {
        	  // Set before the URI is parsed or any parameter is read, because the servlet API
        	  // ignores a character encoding set after parameters have been read.
        	  request.setCharacterEncoding("UTF-8");
        	  SeedParser sp = new SeedParser(((HttpServletRequest) request).getRequestURI());
        	  final Seed seed = SeedDal.getInstance().read(sp);
        	  
        	  PreviewRequest previewRequest = new PreviewRequest((HttpServletRequest)request,
                      null, sp, seed);
        	  
             seed.getCSClient();
             // The rendering config must return a PreviewRequestContext for a PreviewRequest; any
             // other type fails the cast and is wrapped as a ServletException below.
             PreviewRequestContext renderingContext = (PreviewRequestContext)
            		 mRenderingConfig.getRequestContext(previewRequest, (HttpServletResponse)response);
             renderingContext.setContextMode(RequestContext.ContextMode.EDIT);
             renderingContext.setSeed(seed);
             renderingContext.setSeedParser(sp);
            
             mRenderingConfig.getRenderingManager().render(renderingContext);
        }
        catch (ServletException e) {
           // ServletException and IOException are rethrown unchanged so that only other exceptions
           // are wrapped as "Unable to render".
           throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
           throw new ServletException("Unable to render",e);
        }
    }

}
