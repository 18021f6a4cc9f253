package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *  This is a page token variable for getting the permalink of a page. The parameter is the page name,
 *  optionally followed by a comma and a site name.
 */
public class PageTokenVariablePagePermalink extends PageTokenVariable {
    public static final String QUESTIONMARK_SPRING_BEAN_ID = "PageLinkToken.Add.QuestionMark";
    private static final long serialVersionUID = 1L;
    public static final String NAME = "PAGE_PERMALINK";
    public static final String TOKEN = "$" + NAME;
    /**
     * A separate static copy from PAGE_LINK, but read from the same bean id, so both tokens follow
     * one setting.
     */
    protected static Boolean mAddQuestionMark = null;
    private String mPagePermalink;

    private static final String PERMALINK_ELEMENT = "PagePermalink";

    /**
     * Constructor.
     *
     */
    public PageTokenVariablePagePermalink() {
        if (mAddQuestionMark == null) {
            mAddQuestionMark = (Boolean) WebApplicationContextUtils.getBean(QUESTIONMARK_SPRING_BEAN_ID);
        }
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#init(BaseRequestContext)
     */
    public void init(BaseRequestContext context) {
        String siteName = context.getSite().getName();

        // no parameter given, so use an empty page name
        if (mParameter == null) {
            mParameter = "";
        }

        // The page name is kept in a local variable, so mParameter keeps its full "page,site"
        // form, unlike PAGE_LINK.
        String pageName = mParameter;

        if (mParameter.contains(",")) {
            String[] tokens = mParameter.split(",");
            pageName = tokens[0];
            siteName = tokens[1];
        }

        // get the permalink of the page for the current context
        mPagePermalink = context.getPageLink(pageName, siteName, true, false);

        //addQuestionMark if the property value in bean-def is set to "true"
        if (mAddQuestionMark && !mPagePermalink.contains("?")) {
            // For example, "/about" becomes "/about?" when the bean is true. A link that already
            // has a query is left unchanged.
            mPagePermalink += "?";
        }
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#render(PrintWriter, BaseRequestContext)
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception {
        writer.print(mPagePermalink);
    }

    /* (non-Javadoc)
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement()
     */
    public Element toElement() {
        return super.toElement();
    }

    /**
     * @see com.melvaza.livesite.runtime.page.PageTokenVariable#toElement(java.lang.String)
     */
    public Element toElement(String elementName) {
        Element token = super.toElement(elementName);
        token.addElement(PERMALINK_ELEMENT).add(DocumentHelper.createCDATA(mPagePermalink));

        return token;
    }

}
