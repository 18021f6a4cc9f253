/*
 * Handles a generate request by reading a seed found from the request URI, rendering its page into
 * an in-memory prerendering response instead of the servlet response, and writing the seed's
 * PageGeneration bean back as JSON. doFilter drives the flow and hands rendering to generatePage,
 * which builds a PrerenderingContext from the rendering config. It copies the seed's parameters,
 * the parser, the filter chain and the page generation into that context before the rendering
 * manager runs. Component errors that rendering leaves in a request attribute switch the JSON to
 * error status and are attached to the PageGeneration. Without such errors, the buffered content
 * is post-processed and stored as the page content.
 */
package com.melvaza.livesite.iw.servlet.preview.generate;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PrerenderingRequest;
import com.melvaza.livesite.business.generate.PrerenderingResponse;
import com.melvaza.livesite.business.generate.PrerenderingSession;
import com.melvaza.livesite.iw.servlet.preview.PreviewFilter;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.model.page.PrerenderingContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.web.util.JsonResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter which processes generate requests
 * 
 */
public class GenerateFilter extends PreviewFilter {
    public static final String BEAN_ID = "preview.filter.GenerateFilter";
        
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws ServletException, IOException {
        // Collects the status and the response bean, and is serialized once at the end whether
        // generation worked or not.
        JsonResponse resp = new JsonResponse();
        JsonConfig config = new JsonConfig();
        // Keeps the postProcessorInstance property, reached through the data path, out of the
        // serialized JSON.
        config.deny("data.postProcessorInstance");
        // Declared outside the try so the catch can attach errors; it stays null if parsing the
        // URI or reading the seed fails, and then only the error status is reported.
        PageGeneration pg = null;
        
        try {
            //parse the id
            SeedParser sp = new SeedParser(((HttpServletRequest)request).getRequestURI());
            final Seed seed = SeedDal.getInstance().read(sp);
            pg = seed.getPageGeneration();
            // Set before rendering so a failed generation still returns the page generation with
            // its errors.
            resp.setResponseBean(pg);
            String pageContent = generatePage(request, response, chain, pg, seed, sp);
            //did we get any component errors?
            Map errors = (Map) request.getAttribute(BaseRequestContext.COMPONENT_ERROR_ATTRIBUTE);
            if (errors!=null && errors.size()>0) {
                resp.setStatusError();
                // Each value is cast to Throwable; with errors present the content is never set
                // from this render.
                for (Object error : errors.values()) pg.addRenderingError((Throwable) error);
            }
            else {
                // The post processor gets the configured suffix and the raw buffered output, and
                // its result becomes the content returned in the JSON.
                pg.setContent(pg.getPostProcessorInstance().postProcess(pg.getSuffix(), pageContent));
            }            
        }
        catch (Throwable t) {
            // Catching Throwable means even Errors end up as an error-status JSON reply instead of
            // escaping the filter.
            resp.setStatusError();
            if (pg!=null) {
                pg.addRenderingError(t);
            }
            mLogger.error("Failed to generate", t);
        }
        // Must come before getWriter, because the servlet writer takes its encoding when it is
        // first obtained.
        response.setCharacterEncoding("UTF-8");
        response.getWriter().print(resp.toJson(config));
    }
    
    /**
     * Generates the page using the rendering manager
     * 
     * @param request
     * @param response
     * @param chain
     * @param pg
     * @param seed
     * @param seedParser
     * @return the generated page content
     * @throws ServletException
     * @throws IOException
     */
    protected String generatePage(ServletRequest request,
            ServletResponse response, FilterChain chain, PageGeneration pg, 
            Seed seed, SeedParser seedParser) throws ServletException, IOException{
        //setup a new code path with a PrerenderingRequest/Response
        PrerenderingRequest prerenderRequest = new PrerenderingRequest(new PrerenderingSession(), pg);
        // Buffers everything the rendering manager writes; that buffer becomes the return value.
        PrerenderingResponse prerenderResponse = new PrerenderingResponse();
        // The cast relies on the rendering config creating a PrerenderingContext for a
        // prerendering request.
        PrerenderingContext context = (PrerenderingContext) getRenderingConfig().getRequestContext(prerenderRequest, prerenderResponse);
        // The seed's stored parameters become the request parameters seen during rendering; a key
        // already present is overwritten.
        prerenderRequest.getParameterMap().putAll(seed.getRequestParameterMap());
        context.setSeed(seed);
        context.setSeedParser(seedParser);
        context.setComponentId(seed.getComponentId());
        context.setChain(chain);
        context.setPageGeneration(pg);
        try {
            //render the page
            getRenderingConfig().getRenderingManager().render(context);
            // After rendering, the context is exposed on the real servlet request under this
            // attribute name.
            request.setAttribute("runtime.RequestContext", context);
            context.setResponse((HttpServletResponse) response);
        }
        catch (ServletException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            // ServletException and IOException pass through unchanged above; any other exception
            // is wrapped so the method keeps its declared exceptions.
            throw new ServletException("Unable to render", e);
        }
        return prerenderResponse.getBuffer().toString();
    }
}
