/*
 * Loads a footer script file from the request's file store in init and writes its text unchanged
 * when the token renders. render only prints what init stored, so init must run first.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.optimost.OptimostUtils;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * PageTokenVariable to place Optimost footer code
 */
public class PageTokenVariableOptimostFooter
    extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;
    public static final String NAME = "OPTIMOST_FOOTER";
    public static final String TOKEN = "$" + NAME;

    /**
     * Stays null when the file is missing or the mode is not runtime, embedded or HTML generation,
     * and render then prints nothing.
     */
    protected String mContent;

    /**
     * Constructor.
     */
    public PageTokenVariableOptimostFooter()
    {
    }


    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        // The same full path is used for the existence check, the read and the error comment.
        String fullPath = context.getFileDal().getRoot() + "/" + OptimostUtils.getOptimostFooterJavaScriptPath(context);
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
                    // A failed read is logged and replaced by an HTML comment naming the path, so
                    // the page still renders and the failure shows in its source.
                    mContent = "<!-- Optimost footer not found: " + fullPath + " -->";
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
        // defaultString turns a null mContent into an empty string, so the Content element is
        // always added, empty when nothing was loaded.
        token.addElement("Content").addText(StringUtils.defaultString(mContent));
        return token;
    }

}
