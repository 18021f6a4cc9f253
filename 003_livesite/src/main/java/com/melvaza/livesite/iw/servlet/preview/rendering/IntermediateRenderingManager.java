/*
 * Adapts runtime rendering to preview. It builds a PreviewRequestContext carrying preview message
 * resources, the request, response and config, and reads files through a CsFileDal rooted at the
 * seed's site area. Page setup adds the seed's Optimost context, rejects pages flagged as unable
 * to preview, and exposes the vpath and a readable locale name in page scope. Rendering errors
 * become generated HTML error pages written with the exception type as HTTP status, except
 * component overlap, which redirects to a preview error command. Pre-controllers run in a fixed
 * order and stop at the first forward action. Most methods cast the context and read its seed, so
 * the context must be a PreviewRequestContext with a seed set.
 */
package com.melvaza.livesite.iw.servlet.preview.rendering;

import com.melvaza.livesite.common.util.EventTimer;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.iw.servlet.preview.PreviewMessageResources;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.PreviewPage;
import com.melvaza.livesite.model.page.PreviewRequestContext;
import com.melvaza.livesite.runtime.controller.EUFormSubmissionController;
import com.melvaza.livesite.runtime.controller.PreviewControllerExecutor;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.BaseUserClickStream;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingException;
import com.melvaza.livesite.runtime.rendering.RuntimeRenderingManager;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.util.VPathHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Intermediate Rendering Manager
 *
 */
public class IntermediateRenderingManager extends RuntimeRenderingManager {
    /**
     * Page-scope key under which doSetupPage stores the display string built by formatLocale.
     */
    protected static final String LOCALE_PARAM_NAME = "page_locale_name";

    @Override
    public BaseRequestContext getRequestContext(HttpServletRequest request,
            HttpServletResponse response, RenderingConfig config) {
        // The cast requires the superclass to create a PreviewRequestContext for this manager.
        final PreviewRequestContext context = (PreviewRequestContext) super.getRequestContext(request, response, config);
        
        //add locale messages resource        
        context.setPreviewMessageResources(new PreviewMessageResources(context.getLocale()));

        //set request, response and config on the context
        context.setRequest(request);
        // Set explicitly so later steps, such as error output and referer lookup, use exactly this
        // request and response.
        context.setResponse(response);
        context.setRenderingConfig(config);
        
        return context;
    }

    /**
     * Files are read through the seed's content store client, with the area vpath of the seed's
     * site path as the root.
     */
    protected FileDal getFileDal(BaseRequestContext context) {
        final Seed seed = ((PreviewRequestContext) context).getSeed(); 
        final String path = VPathHelper.getInstance()
                .getAreaVPath(seed.getSite().getPath());
        // area vpath is the root
        return new CsFileDal(path, seed.getCSClient());            
    }

    /**
     * Returning false skips the login page check during preview.
     */
    protected boolean doCheckLoginPage(BaseRequestContext context) {
        //don't check for a login page
        return false;
    }

    /**
     * Optimost setup runs first so its context is already on the request context while the base
     * page setup runs.
     */
    @Override
    protected void doSetupPage(BaseRequestContext context) {
        //setup optimost
        doSetupOptimost((PreviewRequestContext) context);
        
        //normal page
        super.doSetupPage(context);
        PreviewPage page = (PreviewPage) context.getPage();
        //do our special check for component overlap
        if(page.isUnableToPreview()) {
            // Thrown as a RenderingException so handleException routes it to
            // handleComponentOverlap and the redirect.
            throw new RenderingException(RenderingException.ERROR_COMPONENT_OVERLAP, "Components Overlap");
        }
        //expose vpath and locale to the page scope
        context.getPageScopeData().put("vpath", page.getVPath());
        // For example, a page locale of French in Canada viewed from an English request gives
        // "French - Canada".
        context.getPageScopeData().put(LOCALE_PARAM_NAME, formatLocale(context));
    }
    
    protected void doSetupOptimost(PreviewRequestContext  context) {
        Seed seed = context.getSeed();
        // Only copied when the seed has one; otherwise the context keeps whatever it already
        // holds.
        if (seed.getOptimostContext()!=null) { 
            context.setOptimostContext(seed.getOptimostContext()); 
        } 
    }

    /**
     * Records the referring page in the click stream, stated as host plus site-relative page, and
     * does nothing without a referer header.
     */
    protected void doSetRefererHistory(BaseRequestContext context) {
        //get the id from the referer
        try {
            Seed seed = ((PreviewRequestContext) context).getSeed();            
            //get finalUrl
            String url = context.getRequest().getHeader("referer");
            
            if (url!=null) {
                // Only the host is kept; scheme, port and the path before the page are dropped.
                String host = new URL(url).getHost();
                //get part of the url after the seed
                String sitePage;
                //special case for referers that are seed urls
                if (url.endsWith(".seed")) {
                    Site site = seed.getSite();
                    // For a site named s at path /a/s and a seed vpath /a/s/index.page, this gives
                    // "s/index.page?".
                    sitePage = site.getName() + seed.getVPath().substring(site.getPath().length()) + "?"; 
                }
                else {
                    // Non-seed referers are expected to contain the seed id; the page part starts
                    // one character after it, so ".../ABC/site/page" with id ABC gives
                    // "site/page".
                    int idIndex = url.indexOf(seed.getId());
                    if (idIndex < 0) {
                        // A referer without the seed id is ignored and no referer is recorded.
                        return;
                    }
                    sitePage = url.substring(idIndex + seed.getId().length() + 1);                    
                }
                
                BaseUserClickStream clickStream = doSetupClickStream(context);
                // The combined host and page text is URL-decoded as UTF-8 before it is stored.
                clickStream.addReferer(URLDecoder.decode(host + sitePage, "UTF-8"));
            }
        }
        catch (Exception e) {
            // Any failure, including a malformed referer URL, is rethrown unchecked with the
            // original as cause.
            throw new RuntimeException(e);
        }
    }

    protected void doOutputError(BaseRequestContext context, RenderingException e, String errorPage) {
        try {
            // The exception type value is used directly as the HTTP status code.
            context.getResponse().setStatus(e.getType());
            context.getResponse().getWriter().print(errorPage);
            context.getResponse().getWriter().flush();
        }
        catch (Exception e1) {
            // A failure while writing the error page is reported as an unhandled-exception
            // rendering error.
            throw new RenderingException(RenderingException.ERROR_UNHANDLED_EXCEPTION, "Error reporting error", e1);
        }        
    }

    @Override
    protected void handleException(BaseRequestContext context, RenderingException e){
        // Only component overlap is handled here; every other type goes to the base class
        // handling.
        switch (e.getType()) {
        case RenderingException.ERROR_COMPONENT_OVERLAP:
            handleComponentOverlap(context, e);
            break;
        default:
            super.handleException(context, e);            
        }        
    } 

    protected void handleComponentOverlap(BaseRequestContext context, RenderingException e){
        try {
            Seed seed = ((PreviewRequestContext) context).getSeed();
            // The redirect carries the seed's vpath URL-encoded as UTF-8 in the vpath parameter.
            StringBuffer redirectUrl = new StringBuffer("/iw-cc/command/iw.livesite.preview_error?");
            redirectUrl.append("vpath").append("=").append(URLEncoder.encode(seed.getVPath(), "UTF-8"));
            context.getResponse().sendRedirect(redirectUrl.toString());
        }
        catch (IOException e1) {
            // A failed redirect goes to the handleException overload that accepts the IOException.
            handleException(context, e1);
        }

    }
    
    /**
     * An invalid site is shown with the same page as a missing file.
     */
    protected void handleInvalidSite(BaseRequestContext context, RenderingException e) {
        handlePageNotFound(context, e);
    }

    protected void handleInvalidLoginPage(BaseRequestContext context,
            RenderingException e) {
        StringBuffer buf = new StringBuffer();
        // The page uses the preview message resources set on the context in getRequestContext.
        ErrorPageGenerator.generateLoginPageNotSet(buf, ((PreviewRequestContext) context).getPreviewMessageResources());
        doOutputError(context, e, buf.toString());
    }

    protected void handleInvalidRequest(BaseRequestContext context,
            RenderingException e) {
        // Invalid requests get the full stack-trace error page.
        handleUnhandledException(context, e);
    }

    protected void handlePageNotFound(BaseRequestContext context,
            RenderingException e) {
        StringBuffer buf = new StringBuffer();
        // The heading is the escaped exception message and there is no description line.
        ErrorPageGenerator.generateFileNotFoundEx(buf, e, ((PreviewRequestContext) context).getPreviewMessageResources());
        doOutputError(context, e, buf.toString());
    }

    protected void handleUnhandledException(BaseRequestContext context,
            RenderingException e) {
        StringBuffer buf = new StringBuffer();
        ErrorPageGenerator.generateUnhandledException(buf, e, ((PreviewRequestContext) context).getPreviewMessageResources());
        doOutputError(context, e, buf.toString());
    } 
    
    protected void doOutputPage(BaseRequestContext context) {        
        try {
            // The page's transform output for this context is written directly to the response.
            context.getResponse().getWriter().print(((PreviewPage) context.getPage())
                    .transform(context));
        }
        catch (IOException e) {
            throw new RenderingException(RenderingException.ERROR_UNHANDLED_EXCEPTION,
                    "Unable to write Page output", e);
        }
    }

    protected String formatLocale(BaseRequestContext context) {
        Locale pageLocale = context.getLocale();
        Locale requestLocale = null;
        // A LiveSiteRequest supplies its own request locale; other requests fall back to the
        // servlet locale.
        if(context.getRequest() instanceof LiveSiteRequest) {
            LiveSiteRequest request = (LiveSiteRequest) context.getRequest();
            requestLocale = request.getRequestLocale();
        }
        else {
            requestLocale = context.getRequest().getLocale();
        }
        
        // Language
        StringBuffer display = new StringBuffer().append(pageLocale.getDisplayLanguage(requestLocale));
        
        // Country (if specified)
        if ( pageLocale.getCountry().length() > 0 ) {
               // The country is appended only when the page locale defines one, so a plain French
               // locale gives just "French".
               display.append(" - ").append(pageLocale.getDisplayCountry(requestLocale));
        }
    
        return display.toString();
    }

    /**
     * Runs the login cookie, site pre-controllers, page pre-controllers, then component or form
     * controllers; the first non-null ForwardAction is returned immediately and later steps are
     * skipped.
     */
    protected ForwardAction executePreControllers(BaseRequestContext context, EventTimer timer) {
        // The form controller is executed as a pre-action.
        
        ForwardAction fa;
        profile(timer, "executePreControllers:  doLoginCookie");
        fa = doLoginCookie(context);
        if (fa!=null) {
            return fa;
        }
        profile(timer, "executePreControllers:  executeSitePreControllers");
        fa = PreviewControllerExecutor.executeSitePreControllers(context);
        if (fa!=null) {
            return fa;
        }
        profile(timer, "executePreControllers:  executePagePreControllers");
        fa = PreviewControllerExecutor.executePagePreControllers(context);
        if (fa!=null) {
            return fa;
        }
        // extract the CC paramaters from a multipart request.
        doSetContextParmsFromMultipartRequest(context);
        
        profile(timer, "executePreControllers:  executeComponentControllers");
        // When iwPreActions names EUFormSubmissionController, only the form controller runs, and
        // its iwPreActions and submit parameters are removed so no other controller acts on this
        // request.
        if(context.getParameterString("iwPreActions") != null &&
        context.getParameterString("iwPreActions").contains(EUFormSubmissionController.class.getSimpleName())) {
            fa = PreviewControllerExecutor.executeFormController(context);
            //Remove action information from context so no other controllers run
            //when the EUFormSubmission controller is there.
            context.getParameters().remove("iwPreActions");
            context.getParameters().remove("submit");
        }
        else{
            fa = PreviewControllerExecutor.executeComponentControllers(context);
        }
        if (fa!=null) {
            return fa;
        }     
        // Null tells the caller no controller asked for a forward.
        return null;
    }

}
