package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Element;

/**
 * This is a page token variable to return a hyperlink for the frames submit method. See, BaseRequestContext.
 */
public class PageTokenVariableSubmitUrl extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;
    public static final String NAME = "SUBMIT_URL";
    public static final String TOKEN = "$" + NAME;
    /**
     * The empty-bracket form, which yields the submit URL with no extra query parameters.
     */
    public static final String TOKEN_TO_SELF = "$" + NAME + "[]";

    private String mBaseSubmitUrl;

    /**
     * Constructor.
     */
    public PageTokenVariableSubmitUrl()
    {
        super();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        // Escaped once at init, so "&" in the URL's query becomes "&amp;". The result is meant for
        // direct output into HTML.
        mBaseSubmitUrl = StringEscapeUtils.escapeHtml4 (context.getSubmitURL(mParentComponentId));
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        writer.print(mBaseSubmitUrl);

        // mParameter is appended unescaped and must be non-null. The separator is written as
        // "&amp;" to match the escaped base URL.
        if (mParameter.length() > 0)
        {
            writer.print("&amp;");
            writer.print(mParameter);
        }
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
        // Stores the HTML-escaped form, not the raw URL.
        token.addElement("BaseSubmitUrl").addCDATA(mBaseSubmitUrl);
        return token;
    }

}
