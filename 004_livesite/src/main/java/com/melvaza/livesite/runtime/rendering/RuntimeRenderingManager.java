package com.melvaza.livesite.runtime.rendering;

import com.melvaza.livesite.mobile.MobileProcessorUtility;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.page.PageVariant;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.rule.SegmentUtils;
import com.melvaza.livesite.runtime.AsyncComponentAction;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.runtime.model.impl.AliasInfo;
import com.melvaza.livesite.runtime.model.page.RuntimePage;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.servlet.RequestDispatcher;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

/**
 * The Runtime RenderingManager. Determines the rendering goal from the parsed
 * request URL and sets up the site, page and tracking scripts for rendering.
 */
public class RuntimeRenderingManager extends RenderingManager {

	 /**
     * Pre page rendering initialization.
     * @param context The request context
     */
    @Override
    public void preRender(BaseRequestContext context) throws Exception {
        // This must run before any goal check, because each one casts to RuntimeRequestContext and
        // reads the URL parser stored here.
        parseUrl(context);
    }
    
	/**
     * Parse the URL making it available for decision processing and set it in the request context
     * @param context The request context
     */
    protected void parseUrl(BaseRequestContext context)
    {
    	String uri;
    	
        try {
            // The context path is cut by length from the decoded URI. For example,
            // "/ls/sites/a%20b" with context path "/ls" gives "/sites/a b".
            uri = URLDecoder.decode(context.getRequest().getRequestURI().replace("+", "%2B"),"UTF-8").substring(context.getRequest().getContextPath().length());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present in Java, so this branch is not expected; if it occurs it is
            // raised as an Error.
            throw new Error("UTF-8 not supported???", e);
        }
    	

        // The context must be a RuntimeRequestContext, or the cast that stores the parser fails.
        URLParser urlParser = new URLParser(uri, context.getRequest().getServerName());

        ((RuntimeRequestContext)context).setUrlParser(urlParser);
    }
    
    /**
     * Calculates if the current requests is to be excluded, based on the parsed URL
     * or an error flag on the request
     * @param context The request context
     * @return true if this goal is correct for this filter
     */
    @Override
    protected boolean isExcludeGoal(BaseRequestContext context) {
    	URLParser urlParser = ((RuntimeRequestContext)context).getUrlParser();

        // The exclude type and the error attribute both return true; they differ only in the debug
        // text.
        if (urlParser.getType() == URLParser.TYPE_EXCLUDE) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(
                        "doFilter: EXCLUDED: \n" +
                        "client :[" + context.getRequest().getRemoteAddr() + "]\n" +
                        "server :[" + context.getRequest().getServerName() + "]\n" +
                        "uri :[" + context.getRequest().getRequestURI() + "]\n" +
                        "QueryString :[" + context.getRequest().getQueryString() + "]\n" +
                        "PathInfo :[" + context.getRequest().getPathInfo() + "]\n" +
                        "Parser :[" + urlParser + "]");
            }

            return true;
        }

        // Any non-null "error" attribute excludes the request. handleInvalidSite sets this
        // attribute to TRUE.
        if (context.getRequest().getAttribute("error")  != null) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(
                        "doFilter: ERROR: \n" +
                        "client :[" + context.getRequest().getRemoteAddr() + "]\n" +
                        "server :[" + context.getRequest().getServerName() + "]\n" +
                        "uri :[" + context.getRequest().getRequestURI() + "]\n" +
                        "QueryString :[" + context.getRequest().getQueryString() + "]\n" +
                        "PathInfo :[" + context.getRequest().getPathInfo() + "]\n" +
                        "Parser :[" + urlParser + "]");
            }

            return true;
        }

        return false;
    }
    
    /**
     * Calculates if the current requests is to be forwarded, based on the parsed URL
     * @param context The request context
     * @return true if this goal is correct for this filter
     */
    @Override
    protected boolean isForwardGoal(BaseRequestContext context) {

    	URLParser urlParser = ((RuntimeRequestContext)context).getUrlParser();

        // doSetupPageName can also switch the type to forward when a non-LiveSite file is found in
        // the site directory.
        if (urlParser.getType() == URLParser.TYPE_FORWARD) {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(
                        "doFilter: FORWARDED: \n" +
                        "forwardPath :[" + context.getForwardPath() + "]\n" +
                        "client :[" + context.getRequest().getRemoteAddr() + "]\n" +
                        "server :[" + context.getRequest().getServerName() + "]\n" +
                        "uri :[" + context.getRequest().getRequestURI() + "]\n" +
                        "QueryString :[" + context.getRequest().getQueryString() + "]\n" +
                        "PathInfo :[" + context.getRequest().getPathInfo() + "]\n" +
                        "Parser :[" + urlParser + "]");
            }

            return true;
        }

        return false;
    }
    
    /**
     * Calculates if the current requests is for an Ajax call, based on the parsed URL
     * @param context The request context
     * @return true if this goal is correct for this filter
     */
	@Override
    protected boolean isAjaxGoal(BaseRequestContext context) {
		URLParser urlParser = ((RuntimeRequestContext)context).getUrlParser();

        return (urlParser.getType() == URLParser.TYPE_AJAX);
    }
    
    /**
     * Calculates if the current requests is for an Async call and sets its async action
     * @param context The request context
     * @return true if this goal is correct for this filter
     */

	@Override
	protected boolean isAsyncGoal(BaseRequestContext context) {

		URLParser urlParser = ((RuntimeRequestContext)context).getUrlParser();

        // As a side effect of the check, the async action is stored on the context.
        if (urlParser.getType() == URLParser.TYPE_ASYNC) {
        	context.setAsyncAction(AsyncComponentAction.fromString(urlParser.getAsyncAction()));        	
        	return true;
        }
        
		return false;
	}
	
    /**
     * Calculates if the current requests is for an Page call, based on the parsed URL
     * @param context The request context
     * @return true if this goal is correct for this filter
     */
	@Override
    protected boolean isPageGoal(BaseRequestContext context) {

		int type = ((RuntimeRequestContext)context).getUrlParser().getType();

        // Directory, host, page and start-page URLs all count as page requests.
        return (type == URLParser.TYPE_DIR) || (type == URLParser.TYPE_HOST) ||
        	(type == URLParser.TYPE_PAGE) || (type == URLParser.TYPE_START_PAGE);
    }

	@Override
	protected boolean isMobilePageGoal(BaseRequestContext context) {
		
		boolean isMobilePageGoal = false;
		// Needs a resolved page, so this is false until doSetupPage has run. Mobile processing
		// must also be available and the context must be at runtime.
		if (isPageGoal(context) && context.getPage() != null &&  MobileProcessorUtility.canProcessMobile() && context.isRuntime()){
			isMobilePageGoal = true;
		}
				
		return isMobilePageGoal;
	}
    
    /**
     * Perform any necessary exclusions
     * @param context The request context
     */
    @Override
    protected void doExclude(BaseRequestContext context) {
        // Excluded requests pass on down the servlet filter chain.
        try {
        	((RuntimeRequestContext)context).getChain().doFilter(context.getRequest(), context.getResponse());
        } catch (SocketException e) {
        	// socket exceptions are only logged at debug level and otherwise ignored
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("render:  doExclude: socket exception thrown and ignored");
            }
        }catch (Exception e) {
            // Any failure other than a socket exception becomes a 500.
            throw new RenderingException(RenderingException.ERROR_UNHANDLED_EXCEPTION, "Error excluding", e);
        }
    }
    
    /**
     * perform any Forwarding necessary
     * @param context The request context
     */
    public void doForward(BaseRequestContext context) {

    	try {
            RequestDispatcher dispatcher = context.getRequest().getRequestDispatcher(context.getForwardPath());
            dispatcher.forward(context.getRequest(), context.getResponse());
        } catch (Exception e) {
            throw new RenderingException(RenderingException.ERROR_UNHANDLED_EXCEPTION, "Error forwarding", e);
        }
    }
    
    /**
     * Any setup and intialization for retrieving and rendering page
     * @param context The request context
     */
    @Override
    protected void doSetupPage(BaseRequestContext context) {

    	try {
        	
        	// ensure page exists
            context.getRenderingConfig().getDataMapping().setPage(context);
            RuntimePage runtimePage = context.getPage();
            
/********************************VARIANT SELECTION****************************************************************************/

            String winnerVariantId = "";
            // Segment names from every variant go into one list, and each segment id is mapped to
            // its variant. If two variants share a segment id, the later variant wins.
            List<PageVariant> pageVariants = runtimePage.getPageVarints();
            List<String> segmentList = new ArrayList<String>();
            Map<String, String> segmentVsVariant = new HashMap<String, String>();
            for (PageVariant pageVariant : pageVariants){
            	Set<PageVariant.VariantSegment> segments = pageVariant.getSegments();
            	for (PageVariant.VariantSegment segment : segments){
            		segmentList.add(segment.getName());
            		segmentVsVariant.put(segment.getId(), pageVariant.getId());
            	}
            	// The logged list grows across variants; it is not per variant.
            	mLogger.info("Variant = " + pageVariant.getId()+", "+pageVariant.getName()+", Segment List = " + segmentList);
            }
            // With no segments the variant id stays the empty string.
            if (!segmentList.isEmpty()) {
                SortedSet<Segment> segmentResult = SegmentUtils.executeSegmentRules(context, segmentList);

                // After applying the segments criteria, the winner segment is the first one
                if(segmentResult.size() > 0) {
                    Segment winnerSegment = segmentResult.first();
                    // If the winning segment id is not in the map, the variant id becomes null
                    // rather than empty.
                    winnerVariantId = segmentVsVariant.get(winnerSegment.getId());
                }
                mLogger.info("winner variant id = "+winnerVariantId);
            }
            // Always set, so any earlier variant id on the context is replaced.
            context.setVariantId(winnerVariantId);
/********************************VARIANT SELECTION****************************************************************************/
            
            doSetupMetadata(context);
            
            /**
             * CSI: Adding CSI call based functionality for Optimost                        
             */
            
            if(StringUtils.isNotBlank(context.getPage().getTitle()) && context.isRuntime()){
	            // Reached only at runtime and with a non-blank page title. Otherwise none of the
	            // tracking values below are set.
	            if (context.getSite().getIsOptimostEnabled()){
	            	// csi based optimost tracking setup
	            	doSetupOptimostWinnerContext(context);
	            	context.setOptimostSrc("<script>_teamSiteInfo = {pageId:" + context.getPage().getId()
	            			+ ",version:" + context.getPage().getVersion() + ",CTLEnabled:" + context.isCTLFlag()
	            			+ "};</script>" + "<script src=\"https://secure.marketinghub.opentext.com/es/"
	            			+ context.getSite().getAccountId() + "/c/0/u/optimostSetup.js\"></script>");
	            }
	            
	            /**
	             * Tracker: Adding the Tracker script
	             */
	            //We add either Tracker or Google Tracking
	            if(context.getSite().getIsTrackerEnabled()){
	            	// The tracker takes precedence over analytics, so only one tracker source is
	            	// set.
	            	context.setTrackerSrc("<script src=\"" + context.getSite().getTrackerUrl()
	                		+ "\"type=\"text/javascript\"></script>");
	            	
	                // The page track is set only here and in the disabled branch. The analytics
	                // branch leaves it as it was.
	                context.setPageTrack("<script type=\"text/javascript\">_yUserAcct=" + context.getSite().getAccountId()
	                		+ ";_yPageTrack(\"" + context.getSite().getPortfolioId() + "\")"+";</script>");
	                
	            }
	            //check for Google Analytics 
	            else if(context.getSite().getIsGoogleAnalyticsEnabled()){
	            	// The page link is JavaScript-escaped because it sits inside a single-quoted
	            	// script string.
	            	context.setTrackerSrc("<script>(function(i,s,o,g,r,a,m){i['GoogleAnalyticsObject']=r;i[r]=i[r]||function(){(i[r].q=i[r].q||[]).push(arguments)},i[r].l=1*new Date();a=s.createElement(o),m=s.getElementsByTagName(o)[0];a.async=1;a.src=g;m.parentNode.insertBefore(a,m)})(window,document,'script','//www.google-analytics.com/analytics.js','ga');ga('create', '" + context.getSite().getGaPropertyId() + "', 'auto');ga('send', 'pageview', {'title':'" + JavaScriptUtils.javaScriptEscape(context.getPageLink(context.getPageName())) + "'});</script>");
	            }
	            else{
	            	//both flags are disabled
	            	context.setTrackerSrc("");
	            	context.setPageTrack("");
	            }
	            
	        }
            
            // get page layout configuration info
            context.setPageLayoutConfig(context.getPage().getPageLayoutConfigInfo());
            
            //set optiona component id
            setComponentID( context);
            
            
        } catch (FileNotFoundException e) {
            // A missing page maps to 404.
            throw new RenderingException(RenderingException.ERROR_PAGE_NOT_FOUND, "Missing page", e);
        } 
    }

    @Override
    protected void doSetupPageName(BaseRequestContext context) {
    	
    	// An alias takes precedence over the parsed page name. When both the page name and the
    	// site file name are empty, the site's start page is used.
    	EndUserSite site = context.getSite();
    	
    	// First see if there is an alias, and resolve it...
    	if(doUrlAliasCheck(context)) {
    		doUrlAliasSetup(context);
    		
    	} else {
    		
    		SiteMap siteMap = context.getLiveSiteDal().getSiteMap();
            // Clears any node from an earlier request; only alias setup selects one.
            siteMap.setSelectedNodeId(null);

            URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
            if(StringUtils.isEmpty(parser.getPageName()) && StringUtils.isEmpty(parser.getSiteFileName())) {
                context.setPageName(site.getStartPage());
                
            } else {
            	context.setPageName(parser.getPageName());
            }
    	}

        if(!context.getRenderingConfig().getDataMapping().pageExists(context)) {
        	
        	// check if this is one of the sites' file
        	boolean siteFileExists = false;
        	if(context.getRenderingConfig().getDataMapping().siteFileExists(context)) {
        				
		        mLogger.warn("Non-LiveSite file detected in site directory, for site " + site.getName() + ", please consider moving this file outside this directory");
        		
		        URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
        		// The parser type and forward path are changed before the 404 below is thrown.
        		parser.setType(URLParser.TYPE_FORWARD);
            	context.setForwardPath("/sites/" + context.getSite().getName() + "/" + parser.getSiteFileName());
            	siteFileExists = true;
        	}
        	
        	// A site file, or a site without an error page, gives 404. Otherwise the error page is
        	// rendered with the ERROR goal.
        	if(!site.hasErrorPage() || siteFileExists) {
		        throw new RenderingException(RenderingException.ERROR_PAGE_NOT_FOUND, "missing " + context.getPageName());

        	} else {
                context.setPageName(site.getErrorPage());
                context.getRenderingState().setRenderingGoal(RenderingGoal.ERROR);
        	}

        } else if(doCheckLoginPage(context)) {
            
        	// Reached only when the page exists and a login is required. The original URI and
        	// query string are kept for the redirect after login.
        	if (mLogger.isDebugEnabled())
                mLogger.debug("Detected a need for login.");
        	
            // Cleanup the submit param once encountered.
            context.getParameters().remove("submit");

            // Set up to re-direct to the original URI and its query string after login.
            String queryString = context.getRequest().getQueryString();
            context.setRedirectUrl(StringUtils.isNotBlank(queryString)
                ? context.getRequest().getRequestURI() + "?" + queryString
                : context.getRequest().getRequestURI());

            // Target the Login page.
        	context.setPageName(site.getLoginPage());
        }
    }

    /**
    * CSI: Adding an optional component id to allow a client to request a single component to render.
    * @param context The request context
	*/
	
    protected void setComponentID(BaseRequestContext context)
	{
    		// For ajax and async requests the id comes from the URL; otherwise it comes from the
    		// "componentID" request parameter. A null id leaves the context unchanged.
    		URLParser urlParser = ((RuntimeRequestContext)context).getUrlParser();

	        String id = null;
	        if(urlParser.getType() == URLParser.TYPE_AJAX || urlParser.getType() == URLParser.TYPE_ASYNC) 
	        	id = urlParser.getComponentID();
	        else
	        	id = context.getRequest().getParameter("componentID");
	        
	        if(id != null) {
	        	context.setComponentId(id);
	        } 
	}

    protected void handleInvalidSite(BaseRequestContext context, RenderingException e) {
	      mLogger.error( "doFilter: site not valid: \n" +
              "client :[" + context.getRequest().getRemoteAddr() + "]\n" +
              "server :[" + context.getRequest().getServerName() + "]\n" +
              "uri :[" + context.getRequest().getRequestURI() + "]\n" +
              "QueryString :[" + context.getRequest().getQueryString() + "]\n" +
              "PathInfo :[" + context.getRequest().getPathInfo() + "]");
      
      
          // The site name is HTML-escaped before it is exposed as a request attribute.
          context.getRequest().setAttribute("site", HtmlUtils.htmlEscape(context.getSite().getName()));
          context.getRequest().setAttribute("sites", context.getRenderingConfig().mDataMapping.getSites(context));
          // This attribute makes isExcludeGoal return true for this request.
          context.getRequest().setAttribute("error", Boolean.TRUE);
          
//       need to reset content type
      doSetContentType(context, "text/html");
      
          // Attributes and content type are set before the superclass handler runs.
          super.handleInvalidSite(context, e);
    }
    
    protected boolean doUrlAliasCheck(BaseRequestContext context) {
    	URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
        return parser.isAlias();      
    }

    protected void doUrlAliasSetup(BaseRequestContext context) {

        URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
        if (parser.isAlias()) {
            String alias = parser.getAlias();
            
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Using Alias: " + alias);
            }

            SiteMap siteMap = context.getLiveSiteDal().getSiteMap();

            // Only the first segment of the visitor's profile is used for the alias lookup.
            String segmentId = context.getSession().getUserProfile().getSegments().first().getId();
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Using Segment: " + segmentId);
            } 
            AliasInfo aliasInfo = siteMap.getAliasInfo(segmentId, alias);

            // An alias not defined for the visitor's segment gives 404.
            if (aliasInfo == null) {
                throw new RenderingException(RenderingException.ERROR_PAGE_NOT_FOUND, "The requested resource is outside of the visitor's segment");
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug("Found Alias Info: " + aliasInfo);
            }
            
            // Now set the selected node.
            siteMap.setSelectedNodeId(aliasInfo.getNodeId());

            String pageName = aliasInfo.getPage();            
            context.setPageName(pageName);
            
            // Finally add the query strings!
            Map parameterMap = aliasInfo.getPageQueryParameterMap();
            // Every value of every alias query parameter is appended to the request parameters.
            // Each map value must be a String array.
            Set parameterNames = parameterMap.keySet();
            
            for (Iterator iter = parameterNames.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String[] values = (String[])parameterMap.get(key);
                for(int i = 0; i < values.length; ++i) {
                    context.getParameters().append(key, values[i]);
                }
            }
        }
    }

    /**
     * A site is valid once the data mapping has given it a real name.
     */
    protected boolean doValidateSite(BaseRequestContext context) {
        return context.getSite().isValid();
    }

    @Override
    protected void doSetupSite(BaseRequestContext context) {
        // Order matters. Parameters and the file DAL are set up first, then the site, and site
        // config last because it reads the site path.
        try {
            // Request parameters
        	context.getParameters().parseHttpServetRequest(context.getRequest());

            // File DAL to handle non-LiveSite pages
            context.setFileDal(getFileDal(context));

            // EndUserSite object
            context.getRenderingConfig().getDataMapping().setSite(context);
            if (!doValidateSite(context)) {
                throw new RenderingException(RenderingException.ERROR_INVALID_SITE, "Invalid site");
            }

            // Need site specific data
            context.setSiteConfig(context.getApplicationConfig().getSiteConfig(context.getSite().getPath()));
            
            
        } catch (FileNotFoundException e) {
            // A missing site raises status 490.
            throw new RenderingException(RenderingException.ERROR_INVALID_SITE, "Missing site", e);
        }       
    }
}
