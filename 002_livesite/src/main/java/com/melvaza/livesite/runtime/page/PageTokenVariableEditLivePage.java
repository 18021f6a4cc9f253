/*
 * Prints the edit link of the current page, which init computes once from the context's page name
 * and which render and toElement then reuse.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Renders the edit link of the current page.
 * 
 */
public class PageTokenVariableEditLivePage extends PageTokenVariable {

	private static final long serialVersionUID = 1L;

    public static final String NAME = "EDIT_LIVE_PAGE";
    
    public static final String TOKEN = '$' + NAME;

    private String mPageLink;

    public void init(BaseRequestContext context) {
        // render prints this cached link, so init has to run first; otherwise the text "null" is
        // written.
        mPageLink = context.getEditLink(context.getPageName());
    }

    public void render(PrintWriter writer, BaseRequestContext context) throws Exception  {
		writer.print(mPageLink);
    }

    public Element toElement() {
        return super.toElement();
    }

    public Element toElement(String elementName) {
        Element token = super.toElement(elementName);
    	// The link is stored as CDATA so that any markup in it stays as text.
    	token.addElement("PageLink").add(DocumentHelper.createCDATA(mPageLink));
        return token;
    }

    /**
     * A '[' at offset is handed to the parent parser; anything else clears the parameter and
     * consumes nothing.
     */
    public int parse(String buffer, int offset) {
        if (offset < buffer.length()) {
            if ('[' == buffer.charAt(offset)) {
            	return super.parse(buffer, offset);
            } else {
            	mParameter = "";
                return offset;
            }
        } else {
            return offset;
        }
    }
}
