/*
 * Stand-in for the content server's UI framework (com.melvaza.ui), written from the project's callers.
 */
package com.melvaza.ui.base.widget.config;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * An element of the UI configuration (a link, a menu, a separator, an action list). Each one
 * is also a JSP tag that writes itself as plain HTML.
 */
public class UIElement extends BodyTagSupport
{
    private static final long serialVersionUID = 1L;

    private String mConfigName;
    private String mLabel;
    private String mResourceBundle;

    public String getConfigName()
    {
        return mConfigName;
    }

    public void setConfigName(String configName)
    {
        mConfigName = configName;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        mLabel = label;
    }

    public String getResourceBundle()
    {
        return mResourceBundle;
    }

    public void setResourceBundle(String resourceBundle)
    {
        mResourceBundle = resourceBundle;
    }

    /**
     * Appends the element's HTML for a web app at the context path.
     */
    public void html(StringBuilder out, String contextPath) throws IOException
    {
    }

    public int doEndTag() throws JspException
    {
        try
        {
            StringBuilder out = new StringBuilder();
            html(out, ((HttpServletRequest) pageContext.getRequest()).getContextPath());
            pageContext.getOut().write(out.toString());
        }
        catch (IOException e)
        {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }
}
