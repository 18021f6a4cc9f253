package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This is a page token variable for getting a page link. It accepts a parameter
 * of the page, optionally followed by a comma and a site name, and uses this to
 * create a link based on the current request context.
 */
public class PageTokenVariablePageLink extends PageTokenVariable
{
    public static final String QUESTIONMARK_SPRING_BEAN_ID = "PageLinkToken.Add.QuestionMark";
    private static final long serialVersionUID = 1L;
    private static final String PROJECT_ID = "projectId";
    private static final String SITE_ID = "siteId";
    public static final String NAME = "PAGE_LINK";
    public static final String TOKEN = "$" + NAME;    
    /**
     * Shared by all instances. It is fetched from the Spring bean on first construction and
     * reused. If the bean yields null, each constructor looks it up again.
     */
    protected static Boolean mAddQuestionMark = null;
    
    private String mPageLink;

    /**
     * Constructor.
     */
    public PageTokenVariablePageLink()
    {
        if (mAddQuestionMark == null)
        {
            mAddQuestionMark = (Boolean) WebApplicationContextUtils.getBean(QUESTIONMARK_SPRING_BEAN_ID);
        }
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context)
    {
        String siteName = context.getSite().getName();
        // no parameter given, so use an empty page name
        if (mParameter == null)
        {
            mParameter = "";
        }

        // Parameter form is "page,site": "home,siteB" gives page "home" and site "siteB". Only the
        // first two fields are read, and mParameter is overwritten with the page name alone.
        if (mParameter.contains(","))
        {
            String[] tokens = mParameter.split(",");
            mParameter = tokens[0];
            siteName = tokens[1];
        }
        // get the page link
        mPageLink = context.getPageLink(mParameter, siteName, true, true);

        // if we're not in runtime, we should append the projectId and siteId parameters
        if (!context.isRuntime())
        {
            StringBuffer params = new StringBuffer();
            // Outside runtime, projectId and siteId are appended with "?" or "&" depending on
            // whether the link already has a query. For example, "/a.page?x=1" becomes
            // "/a.page?x=1&projectId=..&siteId=..".
            if (!mPageLink.contains("?"))
            {
                params.append("?");
            }
            else
            {
                params.append("&");
            }
            params.append(PROJECT_ID).append("=").append(encodeParameter(context.getParameterString(PROJECT_ID))).append("&").append(
                    SITE_ID).append("=").append(encodeParameter(context.getParameterString(SITE_ID)));

            mPageLink += params.toString();
        }
        // A non-runtime link always contains "?" by now, so the optional trailing "?" only has an
        // effect in runtime.
        if (mAddQuestionMark && !mPageLink.contains("?"))
        {
            mPageLink += "?";
        }
    }

    private static String encodeParameter(String value)
    {
        try
        {
            // String.valueOf turns an absent parameter into the text "null" before encoding. UTF-8
            // is always available in Java, so the checked exception is rethrown unchecked.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        writer.print(mPageLink);
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement()
     */
    public Element toElement()
    {
        return super.toElement();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement(java.lang.String)
     */
    public Element toElement(String elementName)
    {
        Element token = super.toElement(elementName);
        token.addElement("PageLink").add(DocumentHelper.createCDATA(mPageLink));

        return token;
    }

}
