package com.melvaza.livesite.web.site.action;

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
 * Provies various helper methods for LivesiteActions
 */
public final class LivesiteActionHelper
{
    public static final String BEAN_COMBINED_CSS = "combinedCss";
    
    /**
     * Retrieves the error context from the context set of the request and response
     *
     * @param request
     *                   Http Request for the given action
     * @param response
     *                   Http Response for the given action
     * @return the error context
     */
    public static ErrorContext getErrorContext( HttpServletRequest request, HttpServletResponse response )
    {
        // getSession(true) creates a session if none exists, so calling this always leaves the
        // client with one.
        ContextSet contextSet = CommandServlet.getOrCreateContextSet( request, response,
            request.getSession( true ).getServletContext() );

        return (ErrorContext) contextSet.getContext( ErrorContext.class );
    }

    /**
     * Set the Combined CSS values on the request.
     *
     * @param site the site to apply. may be null.
     * @param page the page in question.
     * @param request the request.
     */
    public static void setCombinedCSS(Site site, Page page, HttpServletRequest request)
    {
        String tsURLPrefix = VPathHelper.getInstance().getURLPrefix(site);
        // site may be null but page must not be, since its properties are read. setAttribute
        // replaces any earlier combinedCss value on the request.
        String encodedCSS = Resource.getEncodedCSSResources(site, page.getProperties(), tsURLPrefix);
        request.setAttribute(BEAN_COMBINED_CSS, encodedCSS);
    }

    /**
     * Private constructor to enforce static functionality
     */
    private LivesiteActionHelper()
    {
    }
}
