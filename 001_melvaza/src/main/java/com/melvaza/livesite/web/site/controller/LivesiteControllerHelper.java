package com.melvaza.livesite.web.site.controller;

import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.context.ErrorContext;
import com.melvaza.ui.base.impl.command.CommandServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper class for Livesite Controller classes
 *
 */
public final class LivesiteControllerHelper {
    
    /**
     * Request attribute for combined CSS
    */
    public static final String BEAN_COMBINED_CSS = "combinedCss";
    
    
    /**
     * Get a error context used for the current request.
     * @param request
     * @param response
     * @return the error context of the request's context set
     */
    public static ErrorContext getErrorContext(HttpServletRequest request, HttpServletResponse response) {
        // getSession(true) creates a session when the request has none, so calling this always
        // leaves the client with a session. The servlet context is reached through that session.
        ContextSet contextSet = CommandServlet.getOrCreateContextSet(request, response, request.getSession(true).getServletContext());
        return contextSet.getContext(ErrorContext.class);       
    }
    
    
    
    /**
     * Set combined css attribute
     * @param site
     * @param page
     * @param request
     */
    public static void setCombinedCSS(Site site, Page page, HttpServletRequest request) {
        String tsURLPrefix = VPathHelper.getInstance().getURLPrefix(site);      
        // This dereferences page, so page must not be null. The site's URL prefix is passed along
        // with the page properties.
        String encodedCSS = Resource.getEncodedCSSResources(site, page.getProperties(), tsURLPrefix);
        // This replaces any value already stored under this attribute for the current request.
        request.setAttribute(BEAN_COMBINED_CSS, encodedCSS);
    }
    
    
    
    /**
     * constructor
     */
    private LivesiteControllerHelper() {
        // Empty private constructor to prevent instantiation of this class.
    }
}
