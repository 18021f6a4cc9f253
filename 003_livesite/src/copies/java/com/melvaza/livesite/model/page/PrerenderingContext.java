package com.melvaza.livesite.model.page;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.runtime.RequestContext;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Used for rendering and pre processing of pages for generation.
 */
public class PrerenderingContext extends PreviewRequestContext
{
    /** Supplies the destination directory and the file name suffix for page links. */
    protected PageGeneration mPageGeneration;

    public PrerenderingContext()
    {
        super();
        // Every instance runs in GENERATE_HTML mode.
        mMode = RequestContext.ContextMode.GENERATE_HTML;
    }

    public void setPageGeneration(PageGeneration pageGeneration)
    {
        mPageGeneration = pageGeneration;
    }

    /**
     * Creates a link to a generated page.
     * @param pageName the name of the page
     * @return Always a path starting with '/'.
     */
    @Override
    public String getPageLink(String pageName)
    {
        // setPageGeneration must be called first. For example, destination "pages", name "home"
        // and suffix ".html" give "/pages/home.html".
        return "/" + mPageGeneration.getDestinationDirectory() + "/" + pageName + mPageGeneration.getSuffix();
    }

    /**
     * The web context is the root.
     */
    @Override
    public String getCurrentWebContext()
    {
        // Generated pages are served from the root, so there is no context path.
        return "/";
    }

    @Override
    public String getUrlPrefix()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(mUrlPrefixPath);
        return buf.toString();
    }

    /**
     * Internal forms can not be handled by generated pages, so this returns
     * a script that shows an alert.
     *
     * @param componentID the id of the component being rendered
     * @return the submit url
     */
    @Override
    public String getSubmitURL(String componentID)
    {
        // Logs a warning on every call, once for each internal form rendered.
        mLogger.warn("Internal form used in pre-generated page.  Please use only external forms.");
        return "javascript:alert('Internal forms can not be handled by generated pages.');";
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return new ToStringBuilder(this).append("mPageGneration", mPageGeneration).toString();
    }
}
