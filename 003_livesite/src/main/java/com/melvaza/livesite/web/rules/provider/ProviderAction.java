/*
 * Serves one AJAX request for the business-rules selector: it runs a named provider and prints the
 * resulting nodes to the response as a JSON array or object. The provider is identified by the
 * form's name, parent and vpath, and the request's locale is passed so the provider can localize
 * its nodes. No page is forwarded; the response body is the whole result.
 */
package com.melvaza.livesite.web.rules.provider;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.json.JsonUtils;
import com.melvaza.livesite.rules.ui.provider.ProviderResult;
import com.melvaza.livesite.rules.ui.provider.impl.ProviderService;
import com.melvaza.livesite.web.LivesiteAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The ProviderAction is a Controller for displaying BusinessRules Selector provider
 */
public class ProviderAction extends LivesiteAction {

    public ProviderAction() {
        super();
    } 
    
    /**
     * Runs the requested provider and writes its nodes to the response as JSON.
     */
    public ActionForward get(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        
        ProviderForm providerForm = (ProviderForm)form;
        
        try {
            LiveSiteContext lc = getLiveSiteContext(request, response);
            ProviderService ps = new ProviderService();
            // A new ProviderService is created per request, so no provider state carries over
            // between calls.
            ProviderResult pr = ps.executeProvider(lc.getCSClient(), providerForm.getName(), providerForm.getParent(), providerForm.getVpath(), request.getLocale());
            response.getWriter().print(JsonUtils.toJson(pr.getNodes()));
        } catch (Exception e) {
            e.printStackTrace();
            // sendError is only legal before the response is committed; if part of the JSON was
            // already flushed, the client just receives a truncated body instead of a 500 status.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        // Returning null stops Struts from forwarding, because the JSON or the error status has
        // already been written.
        return null;
    }
}
