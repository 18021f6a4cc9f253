/*
 * Writes the ajax URL that init read from the request context. render prints that stored value
 * without asking the render-time context again, so init must run before render. The token may
 * appear with or without a [..] suffix. Its XML form adds the URL as CDATA after the base fields.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Renders the request's ajax url
 */
public class PageTokenVariableAjaxUrl extends PageTokenVariable
{
    private static final long serialVersionUID = 1L;

    public static final String NAME = "AJAX_URL";
    public static final String TOKEN = '$' + NAME;

    /**
     * The ajax url
     */
    private String mAjaxUrl;

    public void init(BaseRequestContext context)
    {
        mAjaxUrl = context.getAjaxURL();
    }

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception
    {
        writer.print(mAjaxUrl);
    }

    public Element toElement()
    {
        return super.toElement();
    }

    public Element toElement(String nodeName)
    {
        Element token = super.toElement(nodeName);
        // CDATA lets characters such as & in the URL pass into the XML without entity escaping.
        token.addElement("AjaxUrl").add(DocumentHelper.createCDATA(mAjaxUrl));
        return token;
    }

    /**
     * The [...] part is optional for this token
     */
    public int parse(String text, int position)
    {
        // At the end of the text the position is returned and mParameter is left as it was.
        if ((position < text.length()))
        {
            if ('[' == text.charAt(position))
            {
                // If no closing bracket follows, this returns -1, as the base parse does.
                return super.parse(text, position);
            }
            // TODO If we need quotes ? e.g. $AJAX_URL['view']
            mParameter = "";
        }
        else
        {
            return position;
        }
        // For any character other than '[', nothing is consumed and the parameter is cleared. For
        // "$AJAX_URL/view" with position at '/', the same position comes back.
        return position;
    }
}
