package com.melvaza.livesite.runtime.impl;

import com.melvaza.livesite.common.text.GenericMessageResources;
import com.melvaza.livesite.common.web.UserAgent;
import com.melvaza.livesite.common.xml.Resolver;
import com.melvaza.livesite.common.xml.StylesheetWrapper;
import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlEmittableUtils;
import com.melvaza.livesite.content.ContentService;
import com.melvaza.livesite.dao.DataAccessObjectFactory;
import com.melvaza.livesite.external.CookieHash;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.ContainerViewProperties;
import com.melvaza.livesite.model.EndUserSite;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasLoader;
import com.melvaza.livesite.model.property.RuleProperty;
import com.melvaza.livesite.model.rendering.DocType;
import com.melvaza.livesite.model.rendering.Output;
import com.melvaza.livesite.model.rendering.PageLayoutConfig;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.rules.engine.RuleActionContext;
import com.melvaza.livesite.runtime.AsyncComponentAction;
import com.melvaza.livesite.runtime.LiveSiteDal;
import com.melvaza.livesite.runtime.RequestContext;
import com.melvaza.livesite.runtime.RequestContextWrapper;
import com.melvaza.livesite.runtime.RuntimeDataMapping;
import com.melvaza.livesite.runtime.UrlHelper;
import com.melvaza.livesite.runtime.UserSession;
import com.melvaza.livesite.runtime.cache.KeyGenerator;
import com.melvaza.livesite.runtime.dotnet.web.asp.AspHelper;
import com.melvaza.livesite.runtime.model.component.Component;
import com.melvaza.livesite.runtime.model.component.ComponentRenderingData;
import com.melvaza.livesite.runtime.model.page.RuntimeComponent;
import com.melvaza.livesite.runtime.model.page.RuntimePage;
import com.melvaza.livesite.runtime.rendering.RenderingConfig;
import com.melvaza.livesite.runtime.rendering.RenderingState;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.runtime.rendering.optimize.impl.ControlOptimostContext;
import com.melvaza.livesite.runtime.servlet.LiveSiteRequest;
import com.melvaza.livesite.runtime.servlet.RequestUtils;
import com.melvaza.livesite.spring.hibernate.OpenSessionsInViewHelper;
import com.melvaza.livesite.spring.web.WebApplicationContextUtils;
import com.melvaza.livesite.system.config.ApplicationConfig;
import com.melvaza.livesite.system.config.SiteConfig;
import com.melvaza.wcm.rules.engine.base.RuleExecDef;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.context.ApplicationContext;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class defines methods used by Runtime and other related packages.
 * 
 */
@SuppressWarnings("deprecation")
public abstract class BaseRequestContext implements RequestContext, XmlEmittable {
    public static final String ELEMENT = "RequestContext";
    /** The Log for logging */
	protected final transient Log mLogger = LogFactory.getLog(BaseRequestContext.class);
    /**
     * Key used to store the ID of the component that submitted the form.
     * 
     * 
     */
    public static final String PARAM_COMPONENT_ID = "ComponentID";
    /**
     * Key used to store the login redirect URL.
     * 
     * 
     */
    public static final String SESSION_LOGIN_REDIRECT_URL = "LoginRedirectUrl";
    /**
     * Constant for the Form's type attribute.
     */
    public static final String ATTR_FORM_TYPE = "type";

	/**
	 * Attribute name to denote external forms rather than LiveSite forms.
	 */
	public static final String FORM_TYPE_EXTERNAL = "external";
    /**
     * Constant for the Form's action attribute.
     */
    public static final String FORM_ACTION = "action";
    /**
     * Constant for the Form's method attribute.
     */
    public static final String ATTR_FORM_METHOD = "method";

	/**
	 * Default form method will be post.
	 */
	public static final String DEFAULT_FORM_METHOD = "post";

	/**
	 * Constance which is send to component and is response for keeping errors
	 */
	public static final String COMPONENT_ERROR_ATTRIBUTE = RuntimeComponent.class
			.getName() + ".errors";

	/**
	 * Case-insensitive, so both "%2F" and "%2f" are turned back into "/" in encoded page paths.
	 */
	protected static final Pattern SLASH_REPLACE_PATTERN = Pattern.compile(
			"\\%2F", Pattern.CASE_INSENSITIVE);

	/** Helper for open sessions in view */
	protected OpenSessionsInViewHelper mOpenSessionsInViewHelper;

	/** Rendering state for this page */
	protected RenderingState mState = new RenderingState();
	
	/** The internal HttpServletRequest object */
	protected HttpServletRequest mRequest;

	/** The internal HttpServletResponse object */
	protected HttpServletResponse mResponse;

	/** The internal UserSession object */
	protected UserSession mUserSession;

	/** Internal ApplicationContext object */
	protected ApplicationContext mApplicationContext;

	/** Internal SiteConfig object */
	protected SiteConfig mSiteConfig;

	/** ID of the current component being displayed */
	protected String mComponentId = "0";

	/**
	 * Holds the "title", "tracker_src", "page_track" and "optimost_src" entries read by the page
	 * getters, plus data shared across components of the page.
	 */
	protected Map<String, Object> mPageScopeData = new HashMap<String, Object>();

	/** Page name */
	protected String mPageName;

	/** Check if component is selected for experience cube **/
	private Boolean isComponentECTrackEnabled = false;

	/** Check if page is runtime page **/
	private Boolean isRuntimePage = false;

	/** Page title */
	protected String mPageTitle;

	/** PageLayoutConfig for this page */
	protected PageLayoutConfig mPageLayoutConfig;

	/** RuntimePage instance */
	protected RuntimePage mRuntimePage;

	/** Site instance */
	protected EndUserSite mSite;
	protected EndUserSite mMasterSite;
	protected String contentServiceBaseUri;
	/** Cookies */
	protected CookieHash mCookies = null;

	/** Parameters */
	protected ParameterHash mParameters = new ParameterHash();

	/** File DAL */
	protected FileDal mFileDal;

	/** The internal UserAgent object */
	protected UserAgent mUserAgent = null;

	/** Execution mode */
	protected ContextMode mMode = ContextMode.RUNTIME;

	/** Current component being displayed, null for GPODS */
	protected RuntimeComponent mThisComponent = null;

	/** Indicates forwarding to another page, null if no forwarding */
	protected String mForwardPath = null;

	/** Rendering Configuration segregating page and component invariant values */
	protected RenderingConfig mRenderingConfig;

	/** Rendering Data Store */
	protected Map<String, ComponentRenderingData> mComponentRenderingData = new HashMap<String, ComponentRenderingData>();

	/** Optimost context used for call the optimost stuff */
	protected OptimostContext mOptimostContext = new ControlOptimostContext();
	/** Message Resources */
	protected GenericMessageResources mMessageResources = null;

	/** XMLReader instance */
	protected XMLReader mXMLReader;

	/** TransformerFactory instance */
	protected TransformerFactory mTransformerFactory;
	/** TransformerFactory instance for XSL1 */
	protected TransformerFactory mXsl1TransformerFactory;

	/** Key Generator for caching components */
	protected KeyGenerator mComponentCacheKeyGenerator;

	/**
	 * Matches only an opening form tag with its attributes, in any letter case.
	 */
	private static final Pattern FORM_REGEX = Pattern.compile(//
			"(?i)" // Case insens
			+ "<form[^>]*>" // Form open
			);

	/** instance of the wrapper */
	protected RequestContextWrapper mWrapper = null;

	/** instance of urls helper */
	protected UrlHelper mUrlHelper;

	/** Action for async component call */
	protected AsyncComponentAction mAsyncAction;

	private String variantId = "";
	private LiveSiteDal mLiveSiteDal;

	public void setCTLFlag(boolean isCTLFlag) {
		this.isCTLFlag = isCTLFlag;
	}

	public boolean isCTLFlag() {
		return isCTLFlag;
	}

	protected boolean isCTLFlag;

	/**
	 * Protected constructor
	 */
	protected BaseRequestContext() {
	}

	/**
	 * Gets the Spring ApplicationContext object
	 * 
	 * @return ApplicationContext object
	 */
	public ApplicationContext getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * Gets the ApplicationConfig for the Spring ApplicationContext
	 * 
	 * @return ApplicationConfig object
	 */
	public ApplicationConfig getApplicationConfig() {
		// Looked up from the application context on each call, so it is not cached here.
		return ApplicationConfig.getInstance(mApplicationContext);
	}

	/**
	 * Gets the current SiteConfig object
	 * 
	 * @return SiteConfig object
	 */
	public SiteConfig getSiteConfig() {
		return mSiteConfig;
	}

	/**
	 * Gets the Connector session Id
	 * 
	 * @return
	 */
	@Override
	public String getCSSessionId() {
		// Always empty in this base class.
		return "";
	}

	/**
	 * Sets the current SiteConfig object
	 * 
	 * @param siteConfig
	 *            Object
	 */
	public void setSiteConfig(SiteConfig siteConfig) {
		this.mSiteConfig = siteConfig;
	}

	/**
	 * Sets the ApplicationContext object
	 * 
	 * @param pApplicationContext
	 *            object
	 */
	public void setApplicationContext(ApplicationContext pApplicationContext) {
		this.mApplicationContext = pApplicationContext;
	}

	/**
	 * Gets the current user session object
	 * 
	 * @return user session object
	 */
	public UserSession getSession() {
		return mUserSession;
	}

	/**
	 * Sets the current user session object
	 * 
	 * @param pUserSession
	 *            user session object
	 */
	public void setSession(UserSession pUserSession) {
		this.mUserSession = pUserSession;
	}

	/**
	 * Returns underlying request object
	 * 
	 * @return request object
	 */
	public HttpServletRequest getRequest() {
		return mRequest;
	}

	/**
	 * Sets underlying request object
	 * 
	 * @param pRequest
	 *            request object
	 */
	public void setRequest(HttpServletRequest pRequest) {
		this.mRequest = pRequest;
	}

	/**
	 * Returns underlying response object
	 * 
	 * @return response object
	 */
	public HttpServletResponse getResponse() {
		return mResponse;
	}

	/**
	 * Sets underlying response object
	 * 
	 * @param pResponse
	 *            response object
	 */
	public void setResponse(HttpServletResponse pResponse) {
		this.mResponse = pResponse;
	}

	/**
	 * Returns underlying site object
	 * 
	 * @return Site object
	 */
	public EndUserSite getSite() {
		return mSite;
	}

	/**
	 * Sets underlying site object
	 * 
	 * @param pSite
	 *            object
	 */
	public void setSite(EndUserSite pSite) {
		this.mSite = pSite;
		// Requires a non-null site. Its name is pushed into the parameters used for self-referring
		// links.
		mParameters.setSiteName(pSite.getName());
	}

	/**
	 * @return Returns the page.
	 */
	public String getPageName() {
		return mPageName;
	}

	/**
	 * @param pageName
	 *            The page name to set.
	 */
	public void setPageName(String pageName) {
		this.mPageName = pageName;
		// Keeps the parameter hash's page name in step with this context.
		mParameters.setPageName(pageName);
	}

	/**
	 * Get the title of the current page.
	 * 
	 * @return the string indicating title of current page
	 */
	public String getPageTitle() {
		// A "title" entry in page scope data wins over mPageTitle. setPageTitle writes both, so a
		// component can override the title through page scope data alone.
		Object userTitle = mPageScopeData.get("title");
		if (null != userTitle) {
			return userTitle.toString();
		}
		return this.mPageTitle;
	}

	/**
	 * Set the title of the current page.
	 * 
	 * @param title
	 *            the title to set
	 */
	public void setPageTitle(String title) {
		this.mPageTitle = title;
		mPageScopeData.put("title", title);
	}

	/**
	 * Get the gather source path of the current page.
	 * 
	 * @return the string indicating source path of current page
	 */
	public String getPageTrackerSrc() {
		// Returns a single space, not null or empty, when no tracker source is set.
		Object userTrackerSrc = mPageScopeData.get("tracker_src");
		if (null != userTrackerSrc) {
			return userTrackerSrc.toString();
		}
		return " ";
	}

	public void setPageTrack(String pagetrack) {
		mPageScopeData.put("page_track", pagetrack);
	}

	public String getPageTrack() {
		// Returns a single space when no page track is set.
		Object userPageTrack = mPageScopeData.get("page_track");
		if (null != userPageTrack) {
			return userPageTrack.toString();
		}
		return " ";
	}

	/**
	 * Set the tracker src property
	 * 
	 * @param trackerSrc
	 *            the trackerSrc to set
	 */
	public void setTrackerSrc(String trackerSrc) {
		mPageScopeData.put("tracker_src", trackerSrc);
	}

	/**
	 * Set the optimost src property
	 * 
	 * @param optimostSrc
	 *            the optimostSrc to set
	 */
	public void setOptimostSrc(String optimostSrc) {
		mPageScopeData.put("optimost_src", optimostSrc);
	}

	/**
	 * Get the optimost source path of the current page.
	 * 
	 * @return the string indicating optimost source path of current page
	 */
	public String getOptimostSrc() {
		// Returns a single space when no optimost source is set.
		Object optimostSrc = mPageScopeData.get("optimost_src");
		if (null != optimostSrc) {
			return optimostSrc.toString();
		}
		return " ";
	}

	/**
	 * Returns component id
	 * 
	 * @return component id
	 */
	public String getComponentId() {
		return mComponentId;
	}

	/**
	 * Sets component id
	 * 
	 * @param id
	 *            The new id to set
	 */
	public void setComponentId(String id) {
		this.mComponentId = id;
	}

	/**
	 * Returns the URL for authentication post processing
	 * 
	 * @return value
	 */
	public String getRedirectUrl() {
		// Requires a user session. Returns null when no redirect URL has been stored.
		return (String) mUserSession.getAttribute(SESSION_LOGIN_REDIRECT_URL);
	}

	/**
	 * Sets the URL for authentication post processing
	 * 
	 * @param pRedirectUrl
	 *            The URL to redirect to on successful login.
	 */
	public void setRedirectUrl(String pRedirectUrl) {
		mUserSession.setAttribute(SESSION_LOGIN_REDIRECT_URL, pRedirectUrl);
	}

	/**
	 * Gets the current web context URL. This is the value in front of /sites/.
	 * This is equivalent to the return value of:
	 * <code>getRequest().getContextPath() + "/"</code>.
	 * 
	 * @return current web context
	 */
	public String getCurrentWebContext() {
		// A root context path "" gives "/", and "/ctx" gives "/ctx/".
		return mRequest.getContextPath() + '/';
	}

	/**
	 * 
	 * Returns the Cookie Hash.
	 * 
	 * @return the Cookie Hash
	 */
	public CookieHash getCookies() {
		// Built from the request's cookies on first use only, so a request set later does not
		// change it.
		if (null == mCookies) {
			mCookies = new CookieHash(mRequest.getCookies());
		}
		return mCookies;
	}

	/**
	 * Returns last parsed parameter string
	 * 
	 * @return parameter string
	 */
	public ParameterHash getParameters() {
		return mParameters;
	}

	/**
	 * Sets the parameters. This allows for a component to directly modify the
	 * state of the parameters used in the creation of sub pages.
	 * 
	 * @param hash
	 *            The new parameter hash.
	 */
	public void setParameters(ParameterHash hash) {
		assert null != hash : "setParameters cannot be set with null";
		mLogger
				.warn("RequestContext.setParameters is deprecated, see RequestContext.setParameterString");
		this.mParameters = hash;
		// The replacement hash is given the current page name so links built from it still point
		// at this page. The assert applies only when assertions are enabled.
		mParameters.setPageName(mPageName);
	}

	/**
	 * Adds a parameter to the parameter hash. The parameters are used in the
	 * creation of "self-referent" links generated by the
	 * <code>RequestContext.getPage*Link()</code> methods.
	 *
	 * @param name
	 *            The name of the parameter
	 * @param value
	 *            The value of the parameter
	 */
	public void setParameterString(String name, String value) {
		mParameters.put(name, value);
	}

	/**
	 * Allows for a complete replacement of the parameter string.
	 * 
	 * @param hash
	 *            The hash from which parameters are
	 * @return The old ParameterHash
	 */
	public ParameterHash replaceParameters(ParameterHash hash) {
		ParameterHash old = mParameters;
		// The new hash must not be null, since it is given the current page name right away.
		mParameters = hash;
		mParameters.setPageName(mPageName);
		return old;
	}

	/**
	 * Sets the PageLayoutConfigInfo defining the page type for this context.
	 * 
	 * @param info
	 *            The info object
	 */
	public void setPageLayoutConfig(PageLayoutConfigInfo info) {
		// Requires mSite. The site's layout info goes through calcLayoutConfigInfo together with
		// info before info is used to build the config.
		PageLayoutConfigInfo siteInfo = mSite.getPageLayoutConfigInfo();
		PageLayoutConfigInfo.calcLayoutConfigInfo(siteInfo, info);
		mPageLayoutConfig = new PageLayoutConfig(info,
				getFixedLayoutCanvasLoader());

	}

	/**
	 * Creates a FixedLayoutCanvasLoader.
	 *
	 * @return the loader instance
	 * @see FixedLayoutCanvasLoader
	 */
	protected FixedLayoutCanvasLoader getFixedLayoutCanvasLoader() {
		return new BaseFixedLayoutCanvasLoader(mFileDal);
	}

	/**
	 * Retrieves the object describing the layout, render mode, type, and output
	 * of the page for this context.
	 * 
	 * @return The object for this context
	 */
	public PageLayoutConfig getPageLayoutConfig() {
		return mPageLayoutConfig;
	}

	/**
	 * Returns a stylesheet with output options set.
	 * 
	 * @return The wrapper
	 */
	public StylesheetWrapper getPageStylesheet() {
		StylesheetWrapper stylesheet = mPageLayoutConfig.getLayout()
				.getStylesheetInstance();
		Output output = mPageLayoutConfig.getPageType().getOutput();
		stylesheet.setOutputMethod(output.getMethod());
		stylesheet.setOmitDeclaration(output.getOmitXmlDeclaration());
		if (output.getDocType() != null) {
			DocType docType = output.getDocType();
			// Ensure the stylesheet doentype matches the site/page configured
			// doctype
			if (StringUtils.isNotEmpty(docType.getPublic())) {
				stylesheet.setDocTypePublic(docType.getPublic());
			}
			if (StringUtils.isNotEmpty(docType.getSystem())) {
				stylesheet.setDocTypeSystem(docType.getSystem());
			}
			if (StringUtils.isNotEmpty(docType.getDocumentRoot())) {
				// This is not used in the stylesheet, but is used by PageLayout
				// for the
				// Doctype of the output document
				stylesheet.setDocTypeRoot(docType.getDocumentRoot());
			}
		}
		return stylesheet;
	}

	/**
	 * Returns the URL used to login a user.
	 * 
	 * @return value
	 */
	public String getLoginUrl() {
		String redirectUrl = getParameterString("LoginSuccessUrl");
		// A LoginSuccessUrl parameter that is missing or empty falls back to the start page link.
		if (null == redirectUrl || 0 == redirectUrl.length()) {
			redirectUrl = getPageLink(mSite.getStartPage());
		}
		return redirectUrl;
	}

	/**
	 * Returns the URL used to logout a user.
	 * 
	 * @return value
	 */
	public String getLogoutUrl() {
		String redirectUrl = getParameterString("LogoutUrl");
		if (null == redirectUrl || 0 == redirectUrl.length()) {
			// Without a LogoutUrl parameter, a private site sends the user to its login page and a
			// public site to its start page.
			if (mSite.getIsPrivate()) {
				redirectUrl = getPageLink(mSite.getLoginPage());
			} else {
				redirectUrl = getPageLink(mSite.getStartPage());
			}
		}
		return redirectUrl;
	}

	/**
	 * Returns Submit URL.
	 * 
	 * @param componentID
	 *            ID of the component to handle the request
	 * @return Submit URL
	 */
	public String getSubmitURL(String componentID) {
		// For example, this gives "/ctx/site/page.page?submit=true&componentID=c1", the parameters
		// that isSubmit reads.
		StringBuffer url = new StringBuffer(128);
		url.append(getCurrentWebContext());
		url.append(encodePagePath(getPageName(), mSite.getName()));
		url.append(".page");
		url.append('?');
		url.append("submit").append("=true");
		url.append('&');
		url.append("componentID").append('=');
		url.append(componentID);
		return url.toString();

	}

	/**
	 * Returns JSON layout AJAX URL for the specified component.
	 * 
	 * @param componentID
	 *            ID of the component to handle the request
	 * @param asyncAction
	 *            Load or Validate
	 * @return Async URL
	 */
	@Override
	public String getAsyncURL(String componentID,
			AsyncComponentAction asyncAction) {
		StringBuffer url = new StringBuffer(128);
		url.append(getCurrentWebContext());
		url.append(encodePagePath(mPageName, mSite.getName())).append('/');
		url.append(componentID).append(".async");
		// The action name is lowercased. For example, an action named LOAD for component c1 gives
		// "/ctx/site/page/c1.async.load".
		url.append(".").append(asyncAction.toString().toLowerCase());
		return url.toString();
	}

	/**
	 * Returns JSON layout AJAX URL for current component.
	 * 
	 * @return Async URL
	 */
	@Override
	public String getAjaxURL() {
		StringBuffer url = new StringBuffer(128);
		url.append(getCurrentWebContext());
		url.append(encodePagePath(mPageName, mSite.getName())).append('/');
		// Uses the current component ID, which is "0" until one is set.
		url.append(mComponentId).append(".ajax");
		return url.toString();
	}

	/**
	 * Returns JSON layout AJAX URL for the specified component.
	 * 
	 * @param componentID
	 *            ID of the component to handle the request
	 * @return AJAX URL
	 */
	@Override
	public String getAjaxURL(String componentID) {
		StringBuffer url = new StringBuffer(128);
		url.append(getCurrentWebContext());
		url.append(encodePagePath(mPageName, mSite.getName())).append('/');
		url.append(componentID).append(".ajax");
		return url.toString();
	}

	/**
	 * Returns a link to the specified page.
	 * 
	 * @param pageName
	 *            The name of the page to create a link for
	 * @return String representation of the link suitable for use in a href tag
	 */
	public String getPageLink(String pageName) {
		// "/" and "" mean the site's start page, and "." means the current page. The result looks
		// like "/ctx/site/page.page".
		if ("/".equals(pageName) || "".equals(pageName)) {
			pageName = mSite.getStartPage();
		} else if (".".equals(pageName)) {
			pageName = mPageName;
		}
		final StringBuffer buff = new StringBuffer();
		buff.append(getCurrentWebContext());
		buff.append(encodePagePath(pageName, mSite.getName())).append(".page");
		return buff.toString();
	}

	/**
	 * Returns a link to the specified page.
	 * 
	 * @param pageName
	 *            The name of the page to create a link for
	 * @param siteName
	 *            Site name
	 * @param generatePermaLink
	 *            use the page alias if one is mapped
	 * @param validatePermaSettings
	 *            only use the alias if the page allows permalinks
	 * @return targeted link
	 */
	public String getPageLink(String pageName, String siteName,
			boolean generatePermaLink, boolean validatePermaSettings) {
		// "/" and "" mean the site's start page, and "." means the current page.
		if ("/".equals(pageName) || "".equals(pageName)) {
			pageName = mSite.getStartPage();
		} else if (".".equals(pageName)) {
			pageName = mPageName;
		}
		final StringBuffer buff = new StringBuffer();
		buff.append(getCurrentWebContext());
		String pageAlias = "";
		// An alias is looked up only for runtime pages when a permalink is asked for. With
		// validatePermaSettings set, the page must also allow permalinks. The lookup key has the
		// form "sites/<site>/<page>.page".
		if (isRuntimePage && generatePermaLink) {
			if (!validatePermaSettings || mRuntimePage.getAllowPermalink()) {
				pageAlias = ((RuntimeDataMapping) getRenderingConfig()
						.getDataMapping())
								.getPageAlias("sites/" + encodePagePath(pageName, siteName) + ".page");
			}
			// With no alias found, this falls through to the normal "<context><site>/<page>.page"
			// link.
			if (StringUtils.isNotEmpty(pageAlias)) {
				return buff.append(pageAlias).toString();
			}
		}
		buff.append(encodePagePath(pageName, siteName)).append(".page");
		return buff.toString();
	}

	/**
	 * Encodes a page path
	 * 
	 * @param pageName
	 *            The page name
	 * @return The encoded page
	 */
	private String encodePagePath(String pageName, String sitename) {
		// Builds "site/page" with no leading slash and no ".page" suffix. Callers add the web
		// context and the suffix.
		try {
			try {
				// Decoding first keeps an already encoded name from being encoded twice. For
				// example, "a%20b" becomes "a b" and ends up as "a+b". A "%" that does not start a
				// valid escape throws IllegalArgumentException, and the name is then encoded as
				// given.
				pageName = URLDecoder.decode(pageName, "UTF-8");
			} catch (IllegalArgumentException e) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug(
							"Unencoded page name contains a % sign: " + pageName,
							e);
				}
			}
			// URLEncoder turns "/" into "%2F" and spaces into "+". For example, "products/new
			// items" becomes "products%2Fnew+items".
			pageName = URLEncoder.encode(pageName, "UTF-8");
			// Turns "%2F" or "%2f" back into "/", so folders stay path segments:
			// "products%2Fnew+items" becomes "products/new+items".
			Matcher m = SLASH_REPLACE_PATTERN.matcher(pageName);
			pageName = m.replaceAll("/");
			// A null or empty site name falls back to the current site, which must then be set.
			sitename = (StringUtils.isEmpty(sitename)) ? this.mSite.getName()
					: sitename;
			String siteName = URLEncoder.encode(sitename, "UTF-8");
			return siteName + '/' + pageName;
		} catch (UnsupportedEncodingException e) {
			// JVM must support UTF-8
			throw new Error("JVM must support UTF-8");
		}
	}//encodePagePath

	/**
	 * Returns a link to the specified page in the authoring environment. The
	 * link is based on the configuration of the Site and the current
	 * RequestContext. This utility only requires the server to be specified
	 * using the EE configuration parameter.
	 * 
	 * @param pageName
	 *            The name of the page to create a link for
	 * @return String representation of the link suitable for use in a href tag
	 */
	@Override
	public String getEditLink(String pageName) {

		String protocol;
		String url = "http://" + mSite.getAdminServer();
		// Reads this component's model, so a current component must be set. Without a selected
		// PROTOCOL option, the link uses http and keeps the admin server port.
		Node protocolNode = getThisComponentRenderingData().getModel()
				.selectSingleNode(
						"/Properties/Data/Datum[@ID='PROTOCOL']/Option[@Selected='true']/Value");
		if (protocolNode != null) {
			protocol = protocolNode.getText();
			if ("https".equalsIgnoreCase(protocol)) {
				// Drop the port, if any, for https
				String adminServer = mSite.getAdminServer();
				// For https, "host:8080" becomes "host", so the default https port is used.
				int portIndex = adminServer.indexOf(":");
				url = "https://" + (portIndex >= 0
						? adminServer.substring(0, portIndex) : adminServer);
			}
		}
		// Get the page.
		url += "/iw-cc/site/page/editLivePage.sitepub?method=editLivePage&vpath=";
		try {
			url += URLEncoder.encode(pageName, "UTF-8") + "&siteName="
					+ URLEncoder.encode(mSite.getName(), "UTF-8") + "&siteBranch="
					+ URLEncoder.encode(String.valueOf(mSite.getBranch()), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// JVM must support UTF-8
			throw new Error("JVM must support UTF-8");
		}
		return url;
	}

	/**
	 * Walk through the html string to find the FORM elements to replace
	 * each form action.
	 * 
	 * @param html
	 *            The HTML to replace the action attributes on. Should contain
	 *            one or more forms
	 * @return the html with each form replaced
	 */
	@Override
	public String replaceForm(String html) {
		// Each opening form tag is rewritten on its own; the text between tags is copied
		// unchanged. When no form tag is found, the input string itself is returned.
		StringBuilder buff = new StringBuilder();
		int matchPoint = 0;
		String form = "";
		Matcher m = FORM_REGEX.matcher(html);
		try {
			// find(int) resets the matcher and searches from matchPoint, so each pass picks up
			// right after the tag handled before it.
			while (m.find(matchPoint)) {
				buff.append(html.substring(matchPoint, m.start()));
				form = m.group();
				matchPoint = m.end();

				// Only the opening tag is matched, so a closing tag is added to make it parseable
				// XML. The first five characters ("<form" in any case) are replaced with lowercase
				// "<form", so "<FORM method=get>" is parsed as a form element. A tag that is not
				// well-formed XML, such as one with unquoted attribute values, makes parsing
				// throw, and the whole call fails with the tag text in the message.
				Element eForm = DocumentHelper
						.parseText("<form" + form.substring(5) + "</form>")
						.getRootElement();
				// Forms marked type="external" keep their own action. Other forms get the submit
				// placeholder as their action, unless they carry the ASP server-form attribute
				// with the configured value.
				if (!FORM_TYPE_EXTERNAL
						.equalsIgnoreCase(eForm.attributeValue(ATTR_FORM_TYPE, ""))) {
					AspHelper aspHelper = mRenderingConfig.getAspHelper();
					if (!aspHelper.getServerFormValue().equalsIgnoreCase(
							eForm.attributeValue(aspHelper
									.getServerFormAttribute()))) {
						eForm.addAttribute(FORM_ACTION, "$SUBMIT_URL[]");
					}
				}
				// In dom4j a null value removes the attribute, so the type marker never reaches
				// the output.
				eForm.addAttribute(ATTR_FORM_TYPE, null);
				// A form with no method is given "post", so submissions reach the submit URL as
				// POST.
				if(null == eForm.attributeValue(ATTR_FORM_METHOD)) {
					eForm.addAttribute(ATTR_FORM_METHOD, DEFAULT_FORM_METHOD);
				}
				buff.append(eForm.asXML());
				// The element has no content and is written as a self-closing tag. Removing the
				// last "/" leaves an open tag, which pairs with the closing tag still in the HTML
				// that follows.
				buff.deleteCharAt(buff.lastIndexOf("/")); // Force open
			}
		} catch (Exception ex) {
			mLogger.error("BaseRequestContext.replaceForm", ex);
			throw new RuntimeException("Failed parsing FORM element: " + form, ex);
		}
		// matchPoint stays 0 only when no tag matched, because any match ends after at least
		// "<form>".
		if (matchPoint > 0) {
			buff.append(html.substring(matchPoint, html.length()));
		} else if (0 == matchPoint) {
			return html;
		}
		return buff.toString();
	}//replaceForm

	@Override
	public String getUrlPrefix() {
		return getCurrentWebContext();
	}

	@Override
	public String getModuleUrlPrefix(String moduleRootPath) {
		// For example, the prefix "/ctx/" and the module path "mod" give "/ctx/mod/".
		StringBuffer buf = new StringBuffer(getUrlPrefix());
		buf.append(moduleRootPath);
		buf.append("/");
		return buf.toString();
	}

	public String getContentServiceBaseUri() {
		if (!isRuntime()) {
			String baseURI = ContentService.getInstance().getBaseURI();
			int rootSlashIndex = StringUtils.ordinalIndexOf(baseURI, "/", 3);
			return baseURI.substring(rootSlashIndex);
		} else
			return ContentService.getInstance().getBaseURI();
	}

	public void setPage(RuntimePage page) {
		mRuntimePage = page;
	}

	public RuntimePage getPage() {
		return mRuntimePage;
	}

	/**
	 * Getter for the execution mode.
	 * 
	 * @return The mode
	 */
	public ContextMode getMode() {
		return mMode;
	}

	/**
	 * Indicates the request is executed in runtime mode.
	 * 
	 * @return True if this is a runtime mode request, else false.
	 */
	public boolean isRuntime() {
		return mMode == ContextMode.RUNTIME;
	}

	/**
	 * Indicates the request is executed in preview mode.
	 * 
	 * @return True if this is a request from the preview servlet, else false.
	 */
	public boolean isPreview() {
		return mMode == ContextMode.PREVIEW;
	}

	/**
	 * Indicates the request is executed in genhtml mode.
	 * 
	 * @return True if this is a request from the genhtml servlet, else false.
	 */
	public boolean isGenHTML() {
		return mMode == ContextMode.GENERATE_HTML;
	}

	/**
	 * Returns a reference to "this" component.
	 * 
	 * @return component
	 */
	public Component getThisComponent() {
		return mThisComponent;
	}

	/**
	 * Returns a live dom reference to "this" component model.
	 * 
	 * @return model
	 */
	@Override
	public Element getThisComponentModel() {
		return getThisComponentRenderingData().getModel().getRootElement();
	}

	/**
	 * Sets the "this" component
	 * 
	 * @param thisComponent
	 *            The "this component to set
	 * @return Previous "this" component
	 */
	public RuntimeComponent setThisComponent(RuntimeComponent thisComponent) {
		// Returns the previous component so a caller can put it back after rendering another one.
		RuntimeComponent ret = mThisComponent;
		mThisComponent = thisComponent;
		return ret;
	}//setThisComponent

	/**
	 * Gets the container view properties of the component if it exists else
	 * returns null
	 * 
	 * @return the container view properties of the component
	 */
	public ContainerViewProperties getThisContainerProperties() {
		// "0" is the initial component ID and means there is no container to look up.
		if (mComponentId != null && !"0".equals(mComponentId))
			return getPage().getContainer(mComponentId);
		else
			return null;
	}

	/**
	 * Gets the parameter string.
	 * 
	 * @param key
	 *            The key to look up
	 * @return The entry for the parameter or null
	 */
	public String getParameterString(String key) {
		Object value = mParameters.get(key);
		return (null != value) ? value.toString() : null;
	}

	/**
	 * Gets the parameter string.
	 * 
	 * @param key
	 *            The key to look up
	 * @param ifDoesNotExist
	 *            What to return if the key does not exist in the map
	 * @return The entry for the parameter or ifDoesNotExist
	 */
	public String getParameterString(String key, String ifDoesNotExist) {
		if (mParameters.containsKey(key)) {
			return mParameters.get(key).toString();
		}
		return ifDoesNotExist;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("====================" + " " + "START: " + super.toString()
				+ " =================================================\n");
		buff.append("===brq:Mode[" + mMode + "]brq:Mode===\n");
		buff.append("===brq:WebContext[" + ((null == mRequest) ? "null" : getCurrentWebContext())
				+ "]brq:WebContext===\n");
		buff.append("===brq:ApplicationContext[\n" + ((null == mApplicationContext)
				? "null"
				: mApplicationContext.toString()) + "\n]brq:ApplicationContext===\n");
		buff.append("===brq:PageName["
				+ ((null == mPageName) ? "null" : mPageName) + "]brq:PageName===\n");
		buff.append("===brq:PageTitle["
				+ ((null == mPageTitle) ? "null" : mPageTitle) + "]brq:PageTitle===\n");
		buff.append("===brq:RuntimePage[\n" + ((null == mRuntimePage) ? "null" : mRuntimePage.toString()) + "\n]brq:RuntimePage===\n");
		buff.append("===brq:RenderingConfig[\n" + ((null == mRenderingConfig) ? "null" : mRenderingConfig.toString()) + "\n]brq:RenderingConfig===\n");
		buff.append("===brq:PageLayoutConfig[\n" + ((null == mPageLayoutConfig) ? "null" : mPageLayoutConfig.toString()) + "\n]brq:PageLayoutConfig===\n");
		buff.append("===brq:RenderingConfig[\n" + ((null == mRenderingConfig) ? "null" : mRenderingConfig.toString()) + "\n]brq:RenderingConfig===\n");
		buff.append("===brq:HttpRequest[\n" + ((null == mRequest) ? "null" : mRequest.toString()) + "\n]brq:HttpRequest===\n");
		buff.append("===brq:HttpResponse[\n" + ((null == mResponse) ? "null" : mResponse.toString()) + "\n]brq:HttpResponse===\n");
		buff.append("===brq:Parameters[\n" + ((null == mParameters) ? "null" : mParameters.toString()) + "\n]brq:Parameters===\n");
		buff.append("===brq:UserAgent[\n" + ((null == mUserAgent) ? "null" : mUserAgent.toString()) + "\n]brq:UserAgent===\n");
		buff.append("===brq:Locale[\n" + ((null == mRenderingConfig || null == getLocale()) ? "null" : getLocale().toString()) + "\n]brq:Locale===\n");
		buff.append("===brq:Cookies[\n" + ((null == mCookies) ? "null" : mCookies.toString()) + "\n]brq:Cookies===\n");
		buff.append("===brq:FileDal[\n" + ((null == mFileDal) ? "null" : mFileDal.toString()) + "\n]brq:FileDal===\n");
		buff.append("===brq:LiveSiteDal[\n" + ((null == mLiveSiteDal) ? "null" : mLiveSiteDal.toString()) + "\n]brq:LiveSiteDal===\n");
		buff.append("===brq:ForwardPath[" + ((null == mForwardPath) ? "null" : mForwardPath) + "]brq:ForwardPath===\n");
		buff.append("===brq:ComponentId[" + ((null == mComponentId) ? "null" : mComponentId) + "]brq:ComponentId===\n");
		buff.append("===brq:ThisComponent[\n" + ((null == mThisComponent) ? "null" : mThisComponent.toString()) + "\n]brq:ThisComponent===\n");
		buff.append("===brq:ComponentRenderingData[\n" + mComponentRenderingData + "\n]brq:ComponentRenderingData===\n");
		buff.append("===brq:PageScopeData[\n" + mPageScopeData + "\n]brq:PageScopeData===\n");
		buff.append("===brq:Site[\n" + mSite + "\n]brq:Site===\n");
		buff.append("===brq:UserSession[\n" + ((null == mUserSession) ? "null" : mUserSession.toString()) + "\n]brq:UserSession===\n");
		buff.append("====================" + " " + "END: " + super.toString()
				+ " =================================================\n");
		return buff.toString();
	}

	/**
	 * @return RequestContext as Document
	 */
	public Element toElement() {
		return toElement(ELEMENT);
	}

	/**
	 * @see XmlEmittable#toElement(String)
	 */
	public Element toElement(String elementName) {
		Element requestContext = DocumentHelper.createElement(elementName);
		requestContext.addAttribute("Class", this.getClass().getName());
		if (isRuntime()) {
			requestContext.addAttribute("IsRuntime", "true");
		}
		if (isPreview()) {
			requestContext.addAttribute("IsPreview", "true");
		}
		requestContext.addAttribute("Mode", mMode.toString());
		if (null != mRequest) {
			requestContext.add(XmlEmittableUtils
					.toElement("LiveSiteRequest", mRequest));
		}
		if (null != mResponse) {
			requestContext.add(XmlEmittableUtils
					.toElement("ServletResponse", mResponse));
		}
		if (null != mCookies) {
			requestContext.add(mCookies.toElement());
		}
		if (null != mParameters) {
			requestContext.add(mParameters.toElement());
		}
		if (null != mSite) {
			requestContext.add(mSite.toElement());
		}
		if (null != mUserSession) {
			requestContext.add(mUserSession.toElement());
		} else {
			// An empty UserSession element is always emitted, so the output has the same shape
			// with or without a session.
			requestContext.addElement("UserSession");
		}
		if (null != mThisComponent) {
			requestContext.add(mThisComponent.toElement());
			ComponentRenderingData renderingData = getThisComponentRenderingData();
			if (null != renderingData) {
				// The model is copied because the live model root already has a parent and must
				// stay in place.
				requestContext.add(renderingData.getModel().getRootElement()
						.createCopy());
			}
		}
		requestContext.addElement("WebContext").addCDATA(
				StringUtils.defaultString(getCurrentWebContext(), "null"));
		requestContext.add(XmlEmittableUtils.toElement("PageScopeData",
				mPageScopeData));
		return requestContext;
	}

	/**
	 * @see RequestContext#isSubmit(String)
	 */
	public boolean isSubmit(String componentId) {
		// Any value of "submit" counts. Only the component named by "componentID" is treated as
		// submitted.
		String submitComponentId = (String) mParameters.get("componentID");
		String submit = (String) mParameters.get("submit");
		return (null != componentId && null != submit && componentId
				.equals((submitComponentId)));
	}

	/**
	 * Gets FileDal instance. Synonym for legacy support of both "getFileDal"
	 * and "getFileDAL".
	 * 
	 * @return FileDal
	 */
	public FileDal getFileDAL() {
		return mFileDal;
	}

	/**
	 * Get the simple fileDal instance
	 * 
	 * @return FileDal
	 */
	@Override
	public FileDal getFileDal() {
		return mFileDal;
	}

	/**
	 * Sets the internal FileDal instance.
	 * 
	 * @param dal
	 *            FileDAL
	 */
	public void setFileDal(FileDal dal) {
		// Setting a file DAL clears the LiveSiteDal, so a LiveSiteDal must be set after the file
		// DAL, not before.
		this.mFileDal = dal;
		this.mLiveSiteDal = null;
	}

	/**
	 * Gets LiveSiteDal instance.
	 * 
	 * @return LiveSiteDal
	 */
	@Override
	public LiveSiteDal getLiveSiteDal() {
		return this.mLiveSiteDal;
	}

	/**
	 * Sets the internal LiveSiteDal instance.
	 * 
	 * @param livesiteDal
	 *            LiveSiteDal
	 */
	public void setLiveSiteDal(LiveSiteDal livesiteDal) {
		this.mLiveSiteDal = livesiteDal;
	}

	/**
	 * @see RequestContext#getUserAgent()
	 */
	public UserAgent getUserAgent() {
		// Parsed from the User-Agent header on first use only. setUserAgent replaces it.
		if (null == mUserAgent) {
			mUserAgent = new UserAgent(mRequest.getHeader("user-agent"));
		}
		return mUserAgent;
	}

	/**
	 * Sets the UserAgent object.
	 * 
	 * @param agent
	 *            the user agent
	 */
	public void setUserAgent(UserAgent agent) {
		this.mUserAgent = agent;
	}

	/**
	 * Gets the Locale for this request context as found by the rendering
	 * configuration's locale determiner.
	 * 
	 * @return locale
	 */
	public Locale getLocale() {
		// Can return null. In that case an error naming the determiner is logged and null is
		// passed on.
		Locale locale = mRenderingConfig.getLocaleDeterminer().getLocale(this);
		if (locale == null) {
			mLogger.error("No Locale found by determiner: "
					+ mRenderingConfig.getLocaleDeterminer());
		}
		return locale;
	}

	/**
	 * Gets the Locale of the browser client's request.
	 * 
	 * @return client request locale
	 */
	public Locale getBrowserClientRequestLocale() {
		// A LiveSiteRequest supplies its own request locale. Any other request uses the servlet
		// locale.
		if (mRequest instanceof LiveSiteRequest) {
			return ((LiveSiteRequest) mRequest).getRequestLocale();
		}
		return mRequest.getLocale();
	}

	/**
	 * Always returns true. Some implementations (i.e. Editor Web Preview) may
	 * choose to prevent a user from navigating pages within a Site using the
	 * web browser.
	 * 
	 * @return True if user is allowed to navigate to another page but the
	 *         current page
	 */
	public boolean isNavigationAllowed() {
		return true;
	}

	/**
	 * Gets the rendering configuration.
	 */
	public RenderingConfig getRenderingConfig() {
		return mRenderingConfig;
	}

	/**
	 * Sets the rendering configuration.
	 */
	public void setRenderingConfig(RenderingConfig renderingConfig) {
		this.mRenderingConfig = renderingConfig;
	}

	/**
	 * Gets the open sessions in view helper.
	 */
	public OpenSessionsInViewHelper getOpenSessionsInViewHelper() {
		return mOpenSessionsInViewHelper;
	}

	/**
	 * Sets the open sessions in view helper.
	 */
	public void setOpenSessionsInViewHelper(
			OpenSessionsInViewHelper openSessionsInViewHelper) {
		this.mOpenSessionsInViewHelper = openSessionsInViewHelper;
	}

	public RenderingState getRenderingState() {
		return mState;
	}

	public void setRenderingState(RenderingState state) {
		this.mState = state;
	}

	@Override
	public boolean isDatabaseEnabled() {
		return RequestUtils.isDatabaseEnabled();
	}

	/**
	 * @see com.melvaza.livesite.runtime.RequestContext#getDaoFactory()
	 */
	@Override
	public DataAccessObjectFactory getDaoFactory() {
		return RequestUtils.getDaoFactory();
	}

	public String getForwardPath() {
		return mForwardPath;
	}

	public OptimostContext getOptimostContext() {
		return mOptimostContext;
	}

	public void setOptimostContext(OptimostContext optimostContext) {
		this.mOptimostContext = optimostContext;
	}

	public void setForwardPath(String forwardPath) {
		this.mForwardPath = forwardPath;
	}

	/**
	 * Returns the url for an alias, prefixed with the current web context
	 * 
	 * @param urlAlias
	 * @return
	 */
	public String getUrlAliasLink(String urlAlias) {
		final StringBuffer buff = new StringBuffer();
		buff.append(getCurrentWebContext());
		// The alias is appended as given, so one starting with "/" gives "//" after the context.
		buff.append(urlAlias);
		return buff.toString();
	}

	/**
	 * Gets the "this" component's additional rendering datum
	 * 
	 * @return
	 */
	public ComponentRenderingData getThisComponentRenderingData() {
		// Requires a current component. Rendering data is created on first access and kept per
		// component ID for the rest of the request.
		ComponentRenderingData crd = mComponentRenderingData.get(mThisComponent
				.getID());
		if (null == crd) {
			crd = new ComponentRenderingData();
			mComponentRenderingData.put(mThisComponent.getID(), crd);
		}
		return crd;
	}

	public GenericMessageResources getMessageResources() {
		return mMessageResources;
	}

	public void setMessageResources(GenericMessageResources messageResources) {
		this.mMessageResources = messageResources;
	}

	@Override
	public Map<String, Object> getPageScopeData() {
		return mPageScopeData;
	}

	public void setPageScopeData(Map<String, Object> pageScopeData) {
		this.mPageScopeData = pageScopeData;
	}

	/**
	 * Synchronized so at most one wrapper bean is fetched and bound to this context.
	 */
	public synchronized RequestContextWrapper getWrapper() {
		if (null == this.mWrapper) {
			this.mWrapper = (RequestContextWrapper) WebApplicationContextUtils.getBean("runtime.RequestContextWrapper");
			this.mWrapper.setRequestContext(this);
		}
		return this.mWrapper;
	}

	/**
	 * Lazy create a XMLReader for this request
	 * 
	 * @return
	 * @throws SAXException
	 */
	public XMLReader getXMLReader() throws SAXException {
		// Built once per context. The entity resolver captures the file DAL current at that time,
		// so a later setFileDal does not reach this reader.
		if (null == mXMLReader) {
			mXMLReader = XMLReaderFactory.createXMLReader();
			// Ignore DTDs
			mXMLReader.setFeature("http://xml.org/sax/features/validation", false);
			mXMLReader.setEntityResolver(new Resolver(this.mFileDal));
		}
		return mXMLReader;
	}//getXMLReader

	/**
	 * Gets a saxon namespace transformer
	 * 
	 * @return
	 */
	public TransformerFactory getSaxonTransformerFactory() {
		// Built once per context, with a URI resolver bound to the file DAL at the time of
		// creation.
		if (null == mTransformerFactory) {
			mTransformerFactory = StylesheetWrapper
					.getSaxonTransformerFactory();
			mTransformerFactory.setURIResolver(new Resolver(this.mFileDal));
		}
		return mTransformerFactory;
	}//getSaxonTransformerFactory

	public TransformerFactory getTransformerFactory() {
		// Separate from the Saxon factory and cached on its own. Its resolver likewise keeps the
		// file DAL from the time of creation.
		if (null == mXsl1TransformerFactory) {
			mXsl1TransformerFactory = StylesheetWrapper
					.getTransformerFactory();
			mXsl1TransformerFactory.setURIResolver(new Resolver(this.mFileDal));
		}
		return mXsl1TransformerFactory;
	}//getTransformerFactory

	public KeyGenerator getComponentCacheKeyGenerator() {
		// Fetched once and then reused for the rest of this context.
		if (mComponentCacheKeyGenerator == null) {
			mComponentCacheKeyGenerator = (KeyGenerator) WebApplicationContextUtils.getBean("runtime.cache.ComponentKeyGenerator");
		}

		return mComponentCacheKeyGenerator;
	}

	/**
	 * Runs with no action parameters, no content types and stop-on-first-true off. When neither
	 * debug nor info logging is enabled, the event visitor is null.
	 */
	@Override
	public void executeRules(Element target, List<RuleExecDef> rulesToExecute) {
		// Pick the rules engine event visitor level from the logging level.
		String eventVisitor = null;
		if (mLogger.isDebugEnabled()) {
			eventVisitor = "5";
		} else if (mLogger.isInfoEnabled()) {
			eventVisitor = "4";
		}
		executeRules(target, rulesToExecute, new HashMap<String, String>(), new LinkedList<String>(), false, eventVisitor);
	}

	/**
	 * The rule property's own event visitor is used only when neither debug nor info logging is
	 * enabled.
	 */
	@Override
	public void executeRules(final Element target, final RuleProperty ruleProperty) {
		final List<RuleExecDef> rulesToExecute = new LinkedList<RuleExecDef>();
			
		for (String rulename : ruleProperty.getValues()) {
			rulesToExecute.add(new RuleExecDef(rulename));
		}

		// Pick the rules engine event visitor level from the logging level.
		String eventVisitor = null;
		if (mLogger.isDebugEnabled()) {
			eventVisitor = "5";
		} else if (mLogger.isInfoEnabled()) {
			eventVisitor = "4";
		} else {
			eventVisitor = ruleProperty.getEventVisitor();
		}

		executeRules(target, rulesToExecute, ruleProperty.getActionParameters(), ruleProperty.getContentTypes()
				, ruleProperty.isStopOnFirstTrue(), eventVisitor);
	}

	/**
	 *  Adds any Action results returned from executing the current stage in the Rules Engine
	 *  to the input target element. 
	 *  <p>If the input <code>isDebugEnabled</code> is true then the result element is also added 
	 *  <p>If <code>isDebugEnabled</code> is false then just the <code> target/output </code> element 
	 *  is retained from the result.
	 * 
	 * @param target the element passed to the rules executor
	 * @param result the raw element returned from the rules executor
	 * @param isDebugEnabled add the result element to the target if true
	 */
	protected void processRulesResults(Element target, Element result,
			Map<String, String> actionParameters, List<String> contentTypes,
			boolean isDebugEnabled) {
		// Get the result output, which is required
		Element output = result.element("output");
		// Without an output element, only an error element is added to target, and no actions run.
		if (null == output) {
			target.addElement("error").setText("'result' did not contain 'output' element for: " + result.asXML());
			return;
		}

		// Optionally add the results
		if (isDebugEnabled) {
			// The debug copy is taken before the loop below detaches elements from output, so it
			// still holds every result element.
			target.add(result.createCopy());
		}

		// Action elements are run and only their non-null results are kept. Other elements are
		// moved out of the raw result, so after this call output no longer holds them.
		Element rulesEngineOutput = target.addElement("output");
		for (Element e : output.elements()) {
			if (e.getName().equals("Action")) {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Component executing Action: '" + e.asXML());
				}

				RuleActionContext ruleActionContext = new RuleActionContext(this, e, actionParameters, contentTypes);
				Element ruleActionResult = ruleActionContext.execute();

				if (ruleActionResult != null) {
					rulesEngineOutput.add(ruleActionResult);
				}
			} else {
				if (mLogger.isDebugEnabled()) {
					mLogger.debug("Non-action type detected, adding as-is: "
							+ e.asXML());
				}
				// detach() is needed because a dom4j node can have only one parent; adding it
				// while it is still attached would fail.
				rulesEngineOutput.add(e.detach());
			}
		}
	}//processRulesResults

	public String getVariantId() {
		return variantId;
	}

	public void setVariantId(String pVariantId) {
		this.variantId = pVariantId;
	}

	@Override
	public EndUserSite getMasterSite() {
		return mMasterSite;
	}

	public void setMasterSite(EndUserSite masterSite) {
		mMasterSite = masterSite;
	}

	@Override
	public UrlHelper getUrlHelper() {
		return this.mUrlHelper;
	}

	public AsyncComponentAction getAsyncAction() {
		return mAsyncAction;
	}

	public void setAsyncAction(AsyncComponentAction asyncAction) {
		this.mAsyncAction = asyncAction;
	}

	public Boolean getIsComponentECTrackEnabled() {
		return isComponentECTrackEnabled;
	}

	public void setIsComponentECTrackEnabled(
			Boolean isComponentECTrackEnabled) {
		this.isComponentECTrackEnabled = isComponentECTrackEnabled;
	}

	public Boolean getIsRuntimePage() {
		return isRuntimePage;
	}

	public void setIsRuntimePage(Boolean isRuntimePage) {
		this.isRuntimePage = isRuntimePage;
	}
}
