/*
 * Supplies the runtime hooks for RenderingManager, driven by the URL of a servlet request.
 * preRender decodes the request URI into a URLParser stored on the RuntimeRequestContext. The goal
 * checks, component ID lookup and alias hooks all read that parser, so preRender must run before
 * them. Site and page setup load data through the rendering config's data mapping and turn a
 * FileNotFoundException into a RenderingException, with 490 for a missing site and 404 for a
 * missing page. Exclude and forward failures become 500. Every hook casts the context to
 * RuntimeRequestContext.
 */
package com.melvaza.livesite.runtime.rendering;

import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.URLParser;
import com.melvaza.livesite.runtime.impl.BaseRequestContext;
import com.melvaza.livesite.runtime.impl.RuntimeRequestContext;
import com.melvaza.livesite.runtime.model.SiteMap;
import com.melvaza.livesite.runtime.model.impl.AliasInfo;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class RuntimeRenderingManager extends RenderingManager {

	@Override
	public void preRender(BaseRequestContext context) throws Exception {
		parseUrl(context);
	}

	protected void parseUrl(BaseRequestContext context) {
		String uri;
		try {
			// A "+" is escaped to "%2B" before decoding because URLDecoder turns "+" into a space:
			// "/app/a+b.page" stays "/app/a+b.page". The context path is then cut off by its
			// length, so with context "/app" the result is "/a+b.page".
			uri = URLDecoder.decode(context.getRequest().getRequestURI().replace("+", "%2B"),
					"UTF-8").substring(
					context.getRequest().getContextPath().length());
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run; it is rethrown as an Error rather than handled.
			throw new Error("UTF-8 not supported???", e);
		}
		// The parser receives the decoded path and the server name. It is kept on the context so
		// that later hooks in the same request reuse one parse.
		URLParser urlParser = new URLParser(uri, context.getRequest()
				.getServerName());
		((RuntimeRequestContext) context).setUrlParser(urlParser);
	}

	@Override
	protected boolean isExcludeGoal(BaseRequestContext context) {
		URLParser urlParser = ((RuntimeRequestContext) context).getUrlParser();
		// There are two exclude cases: the parser classed the URL as TYPE_EXCLUDE, or the request
		// already carries the "error" attribute that handleInvalidSite sets.
		if (urlParser.getType() == URLParser.TYPE_EXCLUDE) {
			// The guard skips building this long message when debug logging is off.
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("doFilter: EXCLUDED: \nclient :["
						+ context.getRequest().getRemoteAddr()
						+ "]\nserver :["
						+ context.getRequest().getServerName()
						+ "]\nuri :["
						+ context.getRequest().getRequestURI()
						+ "]\nQueryString :["
						+ context.getRequest().getQueryString()
						+ "]\nPathInfo :["
						+ context.getRequest().getPathInfo() + "]\nParser :["
						+ urlParser + "]");
			}
			return true;
		} else if (context.getRequest().getAttribute("error") != null) {
			if (mLogger.isDebugEnabled()) {
				mLogger.debug("doFilter: ERROR: \nclient :["
						+ context.getRequest().getRemoteAddr()
						+ "]\nserver :["
						+ context.getRequest().getServerName()
						+ "]\nuri :["
						+ context.getRequest().getRequestURI()
						+ "]\nQueryString :["
						+ context.getRequest().getQueryString()
						+ "]\nPathInfo :["
						+ context.getRequest().getPathInfo() + "]\nParser :["
						+ urlParser + "]");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isAjaxGoal(BaseRequestContext context) {
		URLParser urlParser = ((RuntimeRequestContext) context).getUrlParser();
		return urlParser.getType() == URLParser.TYPE_AJAX;
	}

	@Override
	protected boolean isPageGoal(BaseRequestContext context) {
		// Directory, host, page and start-page URLs all render as pages. AJAX and exclude types
		// are answered by the other goal checks.
		int type = ((RuntimeRequestContext) context).getUrlParser().getType();
		return type == URLParser.TYPE_DIR || type == URLParser.TYPE_HOST
				|| type == URLParser.TYPE_PAGE
				|| type == URLParser.TYPE_START_PAGE;
	}

	/**
	 * Execute exclude
	 */
	@Override
	protected void doExclude(BaseRequestContext context) {
		// The request is handed to the next filter in the chain, so this manager renders nothing
		// for it. A SocketException is logged at debug and dropped. Any other failure becomes a
		// 500.
		try {
			((RuntimeRequestContext) context).getChain().doFilter(
					context.getRequest(), context.getResponse());
		} catch (SocketException e) {
			if (mLogger.isDebugEnabled()) {
				mLogger
						.debug("render:  doExclude: socket exception thrown and ignored");
			}
		} catch (Exception e) {
			throw new RenderingException(500, "Error excluding", e);
		}
	}

	/**
	 * Execute forward
	 */
	@Override
	public void doForward(BaseRequestContext context) {
		try {
			// The target is whatever forward path earlier steps stored on the context. Any
			// dispatch failure, including the servlet rule against forwarding a committed
			// response, becomes a 500.
			RequestDispatcher dispatcher = context.getRequest()
					.getRequestDispatcher(context.getForwardPath());
			dispatcher.forward(context.getRequest(), context.getResponse());
		} catch (Exception e) {
			throw new RenderingException(500, "Error forwarding", e);
		}
	}

	@Override
	protected void doSetupPage(BaseRequestContext context) {
		try {
			// The page must be loaded first, because the title, the layout and the component ID
			// below all read context.getPage() or depend on the loaded state.
			context.getRenderingConfig().getDataMapping().setPage(context);

			doSetupMetadata(context);

			// Set the page specific title
			if (StringUtils.isNotBlank(context.getPage().getTitle())) {
				context.setPageTitle(context.getPage().getTitle());
			}

			context.setPageLayoutConfig(context.getPage()
					.getPageLayoutConfigInfo());
			setComponentID(context);
		} catch (FileNotFoundException e) {
			throw new RenderingException(404, "Missing page", e);
		}
	}

	protected void setComponentID(BaseRequestContext context) {
		URLParser urlParser = ((RuntimeRequestContext) context).getUrlParser();
		// check if component is sent to the servlet
		String id = null;

		// For AJAX URLs the component ID comes from the parsed path; otherwise it comes from the
		// "componentID" request parameter. A null ID leaves the context's value unchanged.
		if (urlParser.getType() == URLParser.TYPE_AJAX) {
			id = urlParser.getComponentID();
		} else {
			id = context.getRequest().getParameter("componentID");
		}

		if (id != null) {
			context.setComponentId(id);
		}
	}

	@Override
	protected void handleInvalidSite(BaseRequestContext context,
			RenderingException e) {

		// This is logged at error level whatever the debug setting, since it reports an invalid
		// site.
		mLogger.error("doFilter: site not valid: \nclient :["
				+ context.getRequest().getRemoteAddr() + "]\nserver :["
				+ context.getRequest().getServerName()
				+ "]\nuri :[" + context.getRequest().getRequestURI()
				+ "]\nQueryString :["
				+ context.getRequest().getQueryString()
				+ "]\nPathInfo :["
				+ context.getRequest().getPathInfo() + "]");

		// The site name is HTML-escaped, so "a<b" is stored as "a&lt;b".
		context.getRequest().setAttribute("site",
					HtmlUtils.htmlEscape(context.getSite().getName()));

		context.getRequest().setAttribute(
				"sites", context.getRenderingConfig().mDataMapping.getSites(context) );
		// This flag makes isExcludeGoal return true if the same request passes through the manager
		// again.
		context.getRequest().setAttribute("error", Boolean.TRUE);

		// The content type is set before the base class handles the error, so its output goes out
		// as HTML.
		doSetContentType(context, "text/html");

		super.handleInvalidSite(context, e);

	}

	@Override
	protected boolean doUrlAliasCheck(BaseRequestContext context) {
		URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
		return parser.isAlias();
	}

	@Override
	protected void doUrlAliasSetup(BaseRequestContext context) {
		URLParser parser = ((RuntimeRequestContext) context).getUrlParser();
		if (parser.isAlias()) {
			String alias = parser.getAlias();

			if (mLogger.isDebugEnabled())
				mLogger.debug("Using Alias: " + alias);

			// Aliases are looked up per segment, and only the first segment of the user profile is
			// used.
			SiteMap siteMap = context.getLiveSiteDal().getSiteMap();
			// use the first segment of the user profile
			String segmentId = ((Segment) context.getSession().getUserProfile()
					.getSegments().first()).getId();

			if (mLogger.isDebugEnabled())
				mLogger.debug("Using Segment: " + segmentId);

			AliasInfo aliasInfo = siteMap.getAliasInfo(segmentId, alias);

			// When no alias matches, the page name and parameters are left as they were.
			if (aliasInfo != null) {
				// The alias's node becomes the site map's selected node before the page name is
				// set.
				siteMap.setSelectedNodeId(aliasInfo.getNodeId());

				if (mLogger.isDebugEnabled())
					mLogger.debug("Found Alias Info: " + aliasInfo);

				String pageName = aliasInfo.getPage();
				context.setPageName(pageName);

				// Each value of each alias query parameter is appended in turn, so a key mapped to
				// {"a","b"} adds two entries.
				Map parameterMap = aliasInfo.getPageQueryParameterMap();

				Set parameterNames = parameterMap.keySet();
				Iterator iter = parameterNames.iterator();

				while (iter.hasNext()) {
					String key = (String) iter.next();
					String[] values = (String[]) (String[]) parameterMap
							.get(key);
					for (int i = 0; i < values.length; i++) {
						context.getParameters().append(key, values[i]);
					}
				}
			}
		}
	}
	
	   /**
	    * Setup site
	    *
	    * @param context  request context
	    */
	   @Override
	protected void doSetupSite(BaseRequestContext context )
	   {
	      // Request parameters are parsed and the file DAL is set before setSite runs. The site
	      // config is read only afterwards, because it needs the path of the site that setSite
	      // placed on the context.
	      try
	      {
	         // Parse request parameters into parameters map
	         context.getParameters().parseHttpServetRequest(context.getRequest());
	    	 context.setFileDal(getFileDal(context));
	         
	         // Update end user site properties
	         context.getRenderingConfig().getDataMapping().setSite(context);
	    	 			
	    	 context.setSiteConfig(context.getApplicationConfig().getSiteConfig(context.getSite().getPath()));
	      
	      }
	      catch ( FileNotFoundException e )
	      {
	         // A site that is missing or not valid is reported with code 490, not 404.
	         throw new RenderingException( 490, "Missing site", e );
	      }
	   }
}
