/*
 * A servlet filter that renders content-store previews described by a seed encoded in the request
 * URI. doFilter decodes the URI, parses it into a SeedParser and reads the Seed. It then accepts
 * the request only if the iwauth cookie matches the seed's session and the seed's client has not
 * expired; otherwise it redirects to the iw-cc preview command. With a client, an unreadable
 * resource gets a localized permission message instead of rendering. processRequest uses useSeed
 * to pick the preview or regular rendering config, fills the PreviewRequestContext and hands it to
 * that config's rendering manager.
 */
package com.melvaza.livesite.iw.servlet.preview;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.preview.seed.PreviewRequest;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedDal;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.filter.LiveSiteFilter;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.web.util.UriUtils;

public class PreviewFilter extends LiveSiteFilter
{
    /**
     * Used only when useSeed accepts the request; the inherited mRenderingConfig serves the rest.
     */
    protected RenderingConfig mPreviewRenderingConfig;
    public static final String CC_WEB_CONTEXT = "iw-cc";


    public RenderingConfig getPreviewRenderingConfig()
    {
        return mPreviewRenderingConfig;
    }


    public void setPreviewRenderingConfig(RenderingConfig previewRenderingConfig)
    {
        mPreviewRenderingConfig = previewRenderingConfig;
    }


    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // A request that is already a PreviewRequest is parsed from its servlet path, and any
        // other request from its full URI. Either one is UTF-8 decoded before parsing.
        String uriEncoded =  request instanceof PreviewRequest? ((HttpServletRequestWrapper)request).getServletPath() : httpRequest.getRequestURI();
        String uri = UriUtils.decode(uriEncoded,"UTF-8");
        SeedParser sp = new SeedParser(uri);
        Seed seed = SeedDal.getInstance().read(sp);
        PreviewRequest previewRequest = new PreviewRequest(httpRequest, null, sp, seed);
        String resourceVPath = seed.getVPath();
        CSClient currentClient =  getCSClientForCurrentRequest(seed, httpRequest);

        if(currentClient == null){

            // After the redirect the request is not passed on and nothing is rendered.
            sendToCCLogin(previewRequest, (HttpServletResponse) response, resourceVPath);
            mLogger.warn("unable to retreive CSClient");

        } else {
            try {
                CSNode resourceToPreview = currentClient.getRoot().lookupByVPath(new CSVPath(resourceVPath));
                if(resourceToPreview.isReadable()){
                    processRequest(previewRequest, response, chain, sp, seed);
                } else {
                    processPermissionError((HttpServletResponse) response, resourceVPath);
                }

            } catch (CSException e) {
                throw new ServletException("Unable to render",e);
            }
        }
    }

    public void processRequest(PreviewRequest previewRequest, ServletResponse response, FilterChain chain, SeedParser sp, Seed seed) throws ServletException, IOException
    {

        previewRequest.setCharacterEncoding("UTF-8");
        RenderingConfig config;
        // Requests the seed does not govern render with the regular config, with the seed's mode
        // forced to INTERMEDIATE_NAVIGATION.
        if (useSeed(seed, sp))
        {
            config = mPreviewRenderingConfig;
        }
        else
        {
            config = mRenderingConfig;
            seed.setMode(PreviewModes.INTERMEDIATE_NAVIGATION);
        }

        PreviewRequestContext context = (PreviewRequestContext) config.getRequestContext(previewRequest, (HttpServletResponse) response);
        // The seed's request parameters are added after the context is created, and they replace
        // request parameters of the same name.
        previewRequest.getParameterMap().putAll(seed.getRequestParameterMap());
        context.setSeed(seed);
        context.setSeedParser(sp);
        context.setComponentId(seed.getComponentId());
        context.setChain(chain);

        // page and template edit modes render with an edit-mode context
        if (PreviewModes.PAGE_EDIT.equals(seed.getMode())
         || PreviewModes.TEMPLATE_EDIT.equals(seed.getMode()))
        {
            context.setContextMode(RequestContext.ContextMode.EDIT);
        }

        // ServletException and IOException propagate unchanged, and every other exception is
        // wrapped in a ServletException.
        try
        {
            config.getRenderingManager().render(context);
        } catch (ServletException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServletException("Unable to render",e);
        }
    }

    /**
     * Logs each parameter on its own line only when debug is enabled. Array values print as lists,
     * a single value as a one-element list, and a null value as "null".
     */
    protected void debugParameters(PreviewRequest previewRequest) {
        if (mLogger.isDebugEnabled())
        {
            StringBuffer buff = new StringBuffer().append("doFilter: preview request parameter map:");
            if (previewRequest.getParameterMap().size() > 0)
            {
                buff.append("\n\n");
                for (Iterator iterator = previewRequest.getParameterMap().entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    buff.append("--> param: ").append(entry.getKey()).append(", values: ").append(entry.getValue() == null ? "null" : (Object) (entry.getValue() instanceof Object[] ? Arrays.asList((Object[]) entry.getValue()) : Arrays.asList(entry.getValue())));
                }

                buff.append("\n\n");
            } else {
                buff.append(" <empty>");
            }
            mLogger.debug(buff.toString());
        }
    }


    public boolean useSeed(Seed seed, SeedParser sp)
    {
        // seed and generated requests use the seed; ajax/async requests only when they target the seed's own site and page
        boolean useSeed = false;
        // For example, an ajax request for site x and page home uses the seed only if the seed's
        // site is named x and its vpath yields the page name home. A request that is neither seed,
        // generated, ajax nor async gets false.
        if ((sp.isSeedUrl() || sp.isGenRequest()) && !(sp.isAjaxRequest() || sp.isAsyncRequest()))
        {
            useSeed = true;
        }
        else
        {
            if (sp.isAjaxRequest() || sp.isAsyncRequest())
            {
                    boolean sameSite = seed.getSite().getName().equals(sp.getSiteName());
                    boolean samePage = VPathHelper.getInstance().getPageName(seed.getVPath()).equals(sp.getPageName());
                    useSeed = sameSite && samePage;
            }
        }
        return useSeed;
    }


    /**
     * Returns null when the cookie is missing, differs from the seed's session, or the client's
     * expiration date is before now. An expiration equal to now still counts as valid.
     */
    public CSClient getCSClientForCurrentRequest(Seed seed, HttpServletRequest request){

        CSClient client = null;
        String iwauthCookieVal = PreviewClient.getIWAUTHCookie (request);
        if ((iwauthCookieVal != null) &&
            (iwauthCookieVal.equals(seed.getCSClientSession()) &&
            (seed.getCSClient().getExpirationDate().compareTo(new Date(System.currentTimeMillis())) >=0 ))){
              client = seed.getCSClient();

          }
        return client;

    }

    public void sendToCCLogin(HttpServletRequest request, HttpServletResponse response, String resourceVPath){

        String currentAppContext = request.getContextPath();
        String currentReqURL = request.getRequestURL().toString();

        //Building the URL to redirect
        StringBuffer redirectURL = new StringBuffer(currentReqURL.subSequence(0, currentReqURL.indexOf('/', currentReqURL.indexOf("://") + 3) + 1));
        redirectURL.append(CC_WEB_CONTEXT);
        redirectURL.append("/command/iw.group.preview_file?vpath=");

        try {
            // URLEncoder applies form encoding, so spaces in the vpath become plus signs.
            redirectURL.append(URLEncoder.encode(resourceVPath, "UTF-8"));
            if (mLogger.isDebugEnabled()){
                mLogger.debug("URL to redirect:" + redirectURL.toString());
            }
            response.sendRedirect(redirectURL.toString());
        } catch (Exception e) {
                // Failures while encoding or redirecting are only logged, so the response may be
                // left without a redirect.
                mLogger.error(e);
        }
    }

    public void processPermissionError(HttpServletResponse response, String resourceVPath){

        response.setContentType("text/html");

        try {

            PrintWriter out = response.getWriter();

            ResourceBundle resourceBundle = ResourceBundle.getBundle("i18n.melvaza.livesite.preview.common");
            Object[] args = new Object[1];
            // The vpath is HTML-escaped before MessageFormat places it in the localized message as
            // argument {0}.
            args[0] = StringEscapeUtils.escapeHtml4(resourceVPath);
            MessageFormat form = new MessageFormat(resourceBundle.getString("error.previewpage.noPreviewPermission"));
            out.print(form.format(args));
            out.close();

        } catch (IOException e) {
            mLogger.error(e);
        }

    }
}
