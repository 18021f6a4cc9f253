package com.melvaza.livesite.model.page;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A RequestContext-derived class for rendering pages during page
 * generation. Page links point at the generated pages in the
 * destination directory, and internal forms are replaced by a
 * non-functioning placeholder.
 */
public class PrerenderingContext extends PreviewRequestContext
{

    /**
     * The page generation context for this execution
     */
    protected PageGeneration mPageGeneration;

    /**
     * Default constructor
     */
    public PrerenderingContext()
    {
        // Runs after the PreviewRequestContext constructor has set PREVIEW, so GENERATE_HTML is
        // the mode a new instance ends up with.
        mMode = RequestContext.ContextMode.GENERATE_HTML;
    }

    /**
     * Sets the page generation configuration for this pre-rendered context.
     *
     * @param pageGeneration The page generation configuration
     */
    public void setPageGeneration(PageGeneration pageGeneration)
    {
        // Must be called before getPageLink, which dereferences this without a null check.
        mPageGeneration = pageGeneration;
    }


    /**
     * States the location of the generated page within the destination
     * directory. The page need not exist.
     *
     * @param pageName The page name
     * @return The location of the generated page
     */
    @Override
    public String getPageLink(String pageName)
    {
        // Destination "gen", suffix ".html" and page "home" give "/gen/home.html". The destination
        // is always prefixed with "/".
        return "/" + mPageGeneration.getDestinationDirectory() + "/" + pageName + mPageGeneration.getSuffix();
    }


    @Override
    public String getCurrentWebContext()
    {
        // Generated pages are addressed from the root, so no seed path info is appended as in
        // preview.
        return "/";
    }

    /**
     * This is the prefix used to access URLs from the pages.  In this
     * case only the URL prefix path is used.
     *
     * @return The prefix
     */
    @Override
    public String getUrlPrefix()
    {
        // Unlike preview, the area path is not added and nothing is URL-encoded. An unset prefix
        // appends the text "null".
        StringBuffer buf = new StringBuffer();
        buf.append(mUrlPrefixPath);
        return buf.toString();
    }

    /**
     * A warning is logged and a non-functioning form is provided for "internal forms"
     * that are referenced in a pre-generated page.
     *
     * @param componentID The component targeted by the form
     * @return The URI suitable for a form action
     */
    @Override
    public String getSubmitURL(String componentID)
    {
        // The warning is logged on every call. The returned action only shows an alert and never
        // submits.
        mLogger.warn("Internal form used in pre-generated page.  Please use only external forms.");
        return "javascript:alert('Internal forms can not be handled by generated pages.');";
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("mPageGneration", mPageGeneration)
                .toString();
    }

}
