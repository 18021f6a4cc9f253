/*
 * Writes analytics script fragments that are found as request attributes, and accepts an optional
 * bracketed parameter after the token. The request is read from the context on each render, so
 * nothing is kept between requests, and init changes nothing.
 */
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

/**
 * Gets context specific information from request and renders as string.
 * 
 */
public class PageTokenVariableLivesiteAnalytics extends PageTokenVariable {

	private static final long serialVersionUID = 1L;

    public static final String NAME = "LIVESITE_ANALYTICS";
    
    public static final String TOKEN = '$' + NAME;
    
    public static final String ANALYTICS_IWOV_JAVASCRIPT = "AnalyticsIWOVJS";
    public static final String ANALYTICS_CUSTOM_JAVASCRIPT = "AnalyticsCustomJS";
    public static final String ANALYTICS_BASE_JAVASCRIPT = "AnalyticsBaseJS";

    public void init(BaseRequestContext context) {
    }

    /**
     * Prints the three attributes in a fixed order: IWOV, then custom, then base, each through
     * toString. A missing attribute is skipped, so when all three are absent nothing is written.
     */
    public void render(PrintWriter writer, BaseRequestContext context) throws Exception  {
        Object obj = context.getRequest().getAttribute(ANALYTICS_IWOV_JAVASCRIPT);
        if (obj != null) {
            writer.print(obj.toString());
        }
        
        obj = context.getRequest().getAttribute(ANALYTICS_CUSTOM_JAVASCRIPT);
        if (obj != null) {
            writer.print(obj.toString());
        }
        
        obj = context.getRequest().getAttribute(ANALYTICS_BASE_JAVASCRIPT);
        if (obj != null) {
            writer.print(obj.toString());
        }        
    }

    /**
     * Reads an optional '[...]' parameter at offset. For "[x]rest" at 0 the parameter becomes "x"
     * and 3 is returned. When there is no '[' or offset is at the end, offset comes back
     * unchanged; an unclosed '[' returns -1.
     */
    public int parse(String buffer, int offset) {
        if (offset < buffer.length()) {
            if ('[' == buffer.charAt(offset)) {
                int posEnd = buffer.indexOf(']', offset + 1);
                if (-1 != posEnd) {
                    setParameter(buffer.substring(offset + 1, posEnd));
                    return posEnd + 1;
                } else {
                    return -1;
                }
            } else {
                return offset;
            }
        } else {
            return offset;
        }
    }
}
