package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.runtime.impl.BaseRequestContext;

import java.io.PrintWriter;

/**
 * Page variable for the implementation of the LiveSite Analytics.
 * It prints the analytics IWOV JS script and the other analytics
 * scripts found in the request.
 * <br/>
 * eg.
 * <br/><br/>
 * 
 * $LIVESITE_ANALYTICS
 * <br/><br/> 
 * 
 * An optional parameter may be given in square brackets:
 * <br/><br/>
 * 
 *$LIVESITE_ANALYTICS[parameter]
 */

public class PageTokenVariableLivesiteAnalytics extends PageTokenVariable{

	private static final long serialVersionUID = 1L;

	public static final String NAME = "LIVESITE_ANALYTICS";
	public static final String TOKEN = "$" + NAME;
	
	public static final String ANALYTICS_IWOV_JAVASCRIPT = "AnalyticsIWOVJS";
	public static final String ANALYTICS_CUSTOM_JAVASCRIPT = "AnalyticsCustomJS";
	public static final String ANALYTICS_BASE_JAVASCRIPT = "AnalyticsBaseJS";

	
	@Override
	public void init(BaseRequestContext brc) {}
	
	// $LIVESITE_ANALYTICS writes the content of these request attributes
	@Override
    public void render(PrintWriter out, BaseRequestContext ctx) throws Exception {
    	
		 // Attributes print in a fixed order: IWOV, custom, base. Missing ones are skipped, and
		 // any attribute type is printed through toString.
		 Object att = ctx.getRequest().getAttribute(ANALYTICS_IWOV_JAVASCRIPT);
         if (att != null) {
             out.print(att.toString());
         }
    	
		 att = ctx.getRequest().getAttribute(ANALYTICS_CUSTOM_JAVASCRIPT);
         if (att != null) {
             out.print(att.toString());
         }
    	
    	 att = ctx.getRequest().getAttribute(ANALYTICS_BASE_JAVASCRIPT);
         if (att != null) {
             out.print(att.toString());
         }
    }
     
	
    /**
     * Returns the position just after the token. For "$LIVESITE_ANALYTICS[x] rest" with
     * firstParserPos at '[', the parameter "x" is set and the index after ']' is returned. With no
     * '[' the position is returned unchanged, and '[' without ']' returns -1.
     */
    @Override
    public int parse(String pageText, int firstParserPos) {

    	int afterNamePos = firstParserPos;

    	if (afterNamePos < pageText.length() && '[' == pageText.charAt(afterNamePos)) {
	
    		// $LIVESITE_ANALYTICS[parameter]
    		
    		int slashPos = pageText.indexOf(']', afterNamePos + 1);
	
    		if (-1 != slashPos) {
    			// Empty brackets "[]" set an empty parameter.
    			setParameter(pageText.substring(afterNamePos+1, slashPos));
    			afterNamePos = slashPos + 1;
    		} else {
    			afterNamePos = -1;
    		}
    	}

    	return afterNamePos;
    }
    
}
