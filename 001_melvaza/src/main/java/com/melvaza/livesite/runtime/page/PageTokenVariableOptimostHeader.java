/*
 * Loads a header script file from the request's file store in init and writes its text unchanged
 * on render. The text is held in mContent between the two calls, so render depends on init having
 * run.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * PageTokenVariable to place Optimost header code
 */
public class PageTokenVariableOptimostHeader
    extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;
    public static final String NAME = "OPTIMOST_HEADER";
    public static final String TOKEN = "$" + NAME;

    /**
     * Null unless init found the file in one of the three loading modes; a null value makes render
     * print nothing.
     */
    protected String mContent;

    /**
     * Constructor.
     */
    public PageTokenVariableOptimostHeader()
    {
    }


    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        // The file store root and the helper's relative header path are joined with a slash to
        // form the one path used throughout init.
        String fullPath = context.getFileDal().getRoot() + "/" + OptimostUtils.getOptimostHeaderJavaScriptPath(context);
        if (context.getFileDal().exists(fullPath))
        {
            RequestContext.ContextMode mode = context.getMode();
            if (RequestContext.ContextMode.RUNTIME == mode || RequestContext.ContextMode.EMBEDDED == mode || RequestContext.ContextMode.GENERATE_HTML == mode)
            {
                try
                {
                    mContent = context.getFileDal().read(fullPath);
                }
                catch (Exception ex)
                {
                    mLogger.error(ex);
                    // Read errors are logged, and an HTML comment with the path stands in for the
                    // script so rendering carries on.
                    mContent = "<!-- Optimost header not found: " + fullPath + " -->";
                }
            }
        }
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context)
        throws Exception
    {
        if (null != mContent)
            writer.write(mContent);
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement()
     */
    public Element toElement()
    {
        return super.toElement();
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement(java.lang.String)
     */
    public Element toElement(String elementName)
    {
        Element token = super.toElement(elementName);
        // An unloaded header is stored as an empty Content element rather than omitted.
        token.addElement("Content").addText(StringUtils.defaultString(mContent));
        return token;
    }

}
